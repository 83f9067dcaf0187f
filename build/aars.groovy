// Maven puts no AAR on a class path: this unpacks each resolved AAR's classes (and libs/*.jar),
// res/ and manifest under target/aars, points the artifact at the unpacked jar, then runs
// Debian's aapt over the app's and the libraries' resources to make R and the resource APK.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resDirs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aars, "${artifact.groupId}.${artifact.artifactId}-${artifact.version}")
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) {
        dir.mkdirs()
        def zip = new ZipFile(artifact.file)
        def jars = []
        zip.entries().each { ZipEntry e ->
            if (e.directory) return
            def keep = e.name == 'classes.jar' || e.name == 'R.txt' || e.name == 'AndroidManifest.xml' ||
                e.name.startsWith('res/') || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))
            if (!keep) return
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
            if (e.name.startsWith('libs/')) jars << out
            if (e.name.startsWith('res/') && e.name.endsWith('.xml')) {
                // aapt 1 reads neither aapt2's <id name=".."/> nor android:lStar (newer than its framework).
                def text = out.getText('UTF-8')
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                    .replaceAll(/\s+android:lStar="[^"]*"/, '')
                if (fixed != text) out.setText(fixed, 'UTF-8')
            }
        }
        zip.close()
        if (!jar.exists()) {
            def empty = new ZipOutputStream(new FileOutputStream(jar)); empty.close()
        }
        if (jars) {
            // An artifact has one file: libs/*.jar are merged into classes.jar.
            def merged = new File(dir, 'merged.jar')
            def seen = [] as Set
            def out = new ZipOutputStream(new FileOutputStream(merged))
            ([jar] + jars).each { f ->
                def z = new ZipFile(f)
                z.entries().each { ZipEntry e ->
                    if (e.directory || !seen.add(e.name)) return
                    out.putNextEntry(new ZipEntry(e.name)); out << z.getInputStream(e); out.closeEntry()
                }
                z.close()
            }
            out.close()
            jar.delete(); merged.renameTo(jar)
        }
    }
    artifact.file = jar
    artifact.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) resDirs << res
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) {
        def manifest = new File(dir, 'AndroidManifest.xml').getText('UTF-8')
        packages << (manifest =~ /package="([^"]+)"/)[0][1]
    }
}

def generated = new File(target, 'generated-sources/r')
generated.deleteDir()
generated.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
               '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { command += ['-S', it.path] }
command += ['-I', '/usr/share/android-framework-res/framework-res.apk',
            '-J', generated.path, '-F', new File(target, 'resources.ap_').path]
if (packages) command += ['--extra-packages', packages.join(':')]
def process = command.execute()
def err = new StringBuffer()
process.consumeProcessErrorStream(err)
process.inputStream.text
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(generated.path)

// The stand-ins in stubs/ speak HTTPS with a certificate made here; the test JVM trusts it by its
// javax.net.ssl.trustStore setting (see the surefire argLine).
def keys = new File(target, 'stub-tls.p12')
def trust = new File(target, 'stub-trust.p12')
if (!trust.exists()) {
    def keytool = { List args ->
        def run = (['keytool'] + args).execute()
        def out = new StringBuffer()
        run.consumeProcessOutput(out, out)
        if (run.waitFor() != 0) throw new IllegalStateException("keytool failed:\n" + out)
    }
    keys.delete()
    keytool(['-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650', '-dname', 'CN=localhost',
             '-ext', 'SAN=dns:localhost,ip:127.0.0.1,dns:updates.example', '-keystore', keys.path, '-storetype', 'PKCS12',
             '-storepass', 'pusula-stub', '-keypass', 'pusula-stub'])
    def cert = new File(target, 'stub.cer')
    keytool(['-exportcert', '-alias', 'stub', '-keystore', keys.path, '-storepass', 'pusula-stub', '-file', cert.path])
    keytool(['-importcert', '-noprompt', '-alias', 'stub', '-file', cert.path, '-keystore', trust.path, '-storetype', 'PKCS12', '-storepass', 'pusula-stub'])
}

// The APK the update stand-in serves: this app at a higher version, packaged by the same aapt.
def update = new File(target, 'update/Pusula-1.1.0.apk')
if (!update.exists()) {
    update.parentFile.mkdirs()
    def run = ['aapt', 'package', '-f', '--replace-version', '--version-code', '2', '--version-name', '1.1.0',
               '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path, '-S', new File(project.basedir, 'src/main/res').path,
               '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', update.path].execute()
    def out = new StringBuffer()
    run.consumeProcessOutput(out, out)
    if (run.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + out)
    // Signed (v1, jarsigner) with the stand-ins' key, so the file carries a signer to compare.
    run = ['jarsigner', '-keystore', keys.path, '-storetype', 'PKCS12', '-storepass', 'pusula-stub', update.path, 'stub'].execute()
    run.consumeProcessOutput(out, out)
    if (run.waitFor() != 0) throw new IllegalStateException("jarsigner failed:\n" + out)
}
def hosts = new File(target, 'hosts')
if (!hosts.exists()) hosts.text = '127.0.0.1 localhost updates.example\n'

// The start's class path (start/run): every resolved jar, the AARs' unpacked ones included.
new File(target, 'cp.txt').text = project.artifacts.findAll { it.artifactHandler.addedToClasspath }*.file.join(File.pathSeparator)
