// Run by gmavenplus-plugin (goal execute, phase generate-sources). That goal resolves the
// test scope, so the artifacts seen here are the ones every later mojo (kotlinc, javac,
// surefire) uses: no later re-resolution replaces them.
//  1. every AAR on the class path: unpack it under target/aar/, point the artifact at its
//     classes.jar and give it a handler that puts it on the class path;
//  2. aapt: R.java for app.zonal and for every AAR's package, and a resource apk for Robolectric;
//  3. Robolectric's com/android/tools/test_config.properties, pointing at that apk.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def log = this.binding.hasVariable('log') ? log : null
def say = { String s -> if (log) log.info(s) else println(s) }

File base = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> zf.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// ---- 1. AARs -> classes.jar on the class path -------------------------------------------
def libs = []   // [dir, package, scope]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        // classes.jar plus any libs/*.jar, merged into one jar for the class path
        def parts = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        def seenEntries = [] as Set
        new java.util.zip.ZipOutputStream(new FileOutputStream(new File(dir, 'classpath.jar'))).withCloseable { zos ->
            parts.findAll { it.exists() }.each { part ->
                new ZipFile(part).withCloseable { zf ->
                    zf.entries().each { e ->
                        if (e.directory || !seenEntries.add(e.name)) return
                        zos.putNextEntry(new java.util.zip.ZipEntry(e.name))
                        zf.getInputStream(e).withCloseable { zos << it }
                        zos.closeEntry()
                    }
                }
            }
        }
        stamp.text = a.file.path
    }
    a.file = new File(dir, 'classpath.jar')
    a.artifactHandler = jarHandler
    def manifest = new File(dir, 'AndroidManifest.xml')
    String pkg = null
    if (manifest.exists()) {
        def pm = (manifest.getText('UTF-8') =~ /<manifest\b[^>]*?\bpackage="([^"]+)"/)
        if (pm.find()) pkg = pm.group(1)
    }
    libs << [dir: dir, pkg: pkg, scope: a.scope, id: "${a.groupId}:${a.artifactId}"]
}
say("android.groovy: ${libs.size()} AARs put on the class path")

// ---- 2. resources -------------------------------------------------------------------------
String frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
File appManifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File resOut = new File(target, 'aapt')
File rJava = new File(target, 'generated-sources/aapt')
File libRes = new File(resOut, 'lib-res')
resOut.mkdirs(); rJava.mkdirs()

// Debian's aapt (aapt1) links against Android 10's framework-res (API 29). AAR resources are
// copied with: aapt2's <id name=".."/> rewritten for aapt1, and references to framework
// attributes that API 29 lacks (android:lStar) removed; qualifier dirs above maxResApi dropped.
int maxResApi = 99   // qualifier dirs above this API level are dropped (none needed so far)
Set newerAttrs = ['lStar'] as Set   // framework attributes newer than API 29 that AARs name
def sanitize = { File src, File dst ->
    src.eachDir { d ->
        def m = (d.name =~ /-v(\d+)(?:$|-)/)
        if (m.find() && (m.group(1) as int) > maxResApi) return
        File od = new File(dst, d.name); od.mkdirs()
        d.eachFile { f ->
            if (f.name.endsWith('.xml')) {
                String t = f.getText('UTF-8')
                // aapt2-only short form <id name="x"/> -> aapt's <item type="id" name="x"/>
                t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                newerAttrs.each { String at ->
                    t = t.replaceAll(/(?m)^.*<attr name="android:${at}"\s*\/>.*$\n?/, '')
                    t = t.replaceAll(/\s+android:${at}="[^"]*"/, '')
                    t = t.replaceAll(/(?s)<item name="android:${at}">.*?<\/item>/, '')
                }
                new File(od, f.name).setText(t, 'UTF-8')
            } else {
                new File(od, f.name).bytes = f.bytes
            }
        }
    }
}
libRes.deleteDir()
def resDirs = []
def pkgs = [] as LinkedHashSet
libs.each { l ->
    File r = new File(l.dir, 'res')
    if (l.pkg) pkgs << l.pkg
    if (r.isDirectory() && r.list().length > 0) {
        File d = new File(libRes, l.id.replace(':', '/'))
        sanitize(r, d)
        resDirs << d
    }
}

// the manifest that aapt packages and Robolectric reads: the app's, plus the <activity>
// elements of the AARs (e.g. ui-test-manifest's androidx.activity.ComponentActivity)
File mergedManifest = new File(resOut, 'AndroidManifest.xml')
String mf = appManifest.getText('UTF-8')
// API 31's usesPermissionFlags (neverForLocation) is unknown to aapt's API 29 framework: dropped from the copy
mf = mf.replaceAll(/\s+android:usesPermissionFlags="[^"]*"/, '')
def activities = libs.collect { l ->
    File m = new File(l.dir, 'AndroidManifest.xml')
    if (!m.exists()) return []
    (m.getText('UTF-8') =~ /(?s)<activity\b(?:[^>]*?\/>|.*?<\/activity>)/).collect { it }
}.flatten()
if (activities) {
    String block = activities.join('\n')
    if (mf =~ /<application[^>]*\/>/) {
        mf = mf.replaceFirst(/<application([^>]*)\/>/, "<application\$1>\n${java.util.regex.Matcher.quoteReplacement(block)}\n</application>")
    } else if (mf.contains('</application>')) {
        mf = mf.replace('</application>', block + '\n</application>')
    } else {
        mf = mf.replace('</manifest>', "<application>\n${block}\n</application>\n</manifest>")
    }
}
mergedManifest.setText(mf, 'UTF-8')

File apk = new File(resOut, 'resources.ap_')
File assets = new File(base, 'src/main/assets')  // the app's assets, for aapt and Robolectric
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', mergedManifest.path, '-I', frameworkRes, '-J', rJava.path, '-F', apk.path,
           '-A', assets.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
pkgs.remove('app.zonal')
if (pkgs) cmd += ['--extra-packages', pkgs.join(':')]
File cmdFile = new File(resOut, 'aapt-command.txt'); cmdFile.text = cmd.join(' \\\n  ') + '\n'
def proc = cmd.execute()
def outBuf = new StringBuilder(), errBuf = new StringBuilder()
proc.waitForProcessOutput(outBuf, errBuf)
int rc = proc.exitValue()
new File(resOut, 'aapt-output.txt').text = outBuf.toString() + errBuf.toString()
if (rc != 0) {
    throw new RuntimeException("aapt failed (${rc}), see ${resOut}/aapt-output.txt:\n" + errBuf.toString().readLines().take(40).join('\n'))
}
project.addCompileSourceRoot(rJava.path)
say("android.groovy: aapt wrote R for ${pkgs.size() + 1} packages and ${apk}")

// ---- 3. Robolectric: binary resources --------------------------------------------------------
File testRes = new File(target, 'generated-test-resources/robolectric')
File cfg = new File(testRes, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_resource_apk'] = apk.path
props['android_merged_manifest'] = mergedManifest.path
props['android_merged_assets'] = assets.path
props['android_custom_package'] = 'app.zonal'
cfg.withWriter('UTF-8') { props.store(it, 'written by build-support/android.groovy') }
def r = new org.apache.maven.model.Resource(); r.directory = testRes.path
project.addTestResource(r)
