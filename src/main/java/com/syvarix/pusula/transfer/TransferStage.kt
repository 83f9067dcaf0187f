package com.syvarix.pusula.transfer

/** Aktarımın aşaması; [label] o aşamada yapılan işi anlatır. */
enum class TransferStage(val label: String) {
    /**
     * Reordering these entries changes each one's ordinal and its place in entries.
     */
    READ("Veriler okunurken"),
    ENCRYPT("Paket şifrelenirken"),
    WRITE("Paket dosyası yazılırken"),
    SHARE("Paylaşım ekranı açılırken"),
    IMPORT("Paket içeri alınırken"),
}
