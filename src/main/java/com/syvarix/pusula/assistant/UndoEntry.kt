package com.syvarix.pusula.assistant

internal suspend fun AssistantManager.undoEntry(id:String){val e=dao.entries().firstOrNull{it.id==id}?:return
dao.removeEntry(id);dao.questions().firstOrNull{it.id==e.questionId}?.let{dao.question(it.copy(status="revised"))}}
