// src/build/android.groovy -- runs in the `initialize` phase (gmavenplus execute; dependencies are resolved by then).
// 1. Unpacks every <type>aar</type> dependency and swaps the artifact's file for its classes.jar,
//    so Maven puts it on the compile/test class paths.
// 2. Runs Debian's aapt (v1) over the app's res + every AAR's res: R classes for the app package and
//    every library package (compiled here with javax.tools into target/classes) and a resources .ap_.
// 3. Writes com/android/tools/test_config.properties so Robolectric loads the app's own resources.
// Bindings from gmavenplus: project, log.
import java.util.zip.ZipFile
import javax.tools.ToolProvider

def target = new File(project.build.directory)
def base = project.basedir
def appPackage = project.properties['android.package']
def frameworkRes = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
def aapt = project.properties['android.aapt'] ?: 'aapt'
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def appAssets = new File(base, 'src/main/assets')
def aarRoot = new File(target, 'aar')

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { it << ins } }
        }
    }
}

// aapt v1 rejects some things that aapt2-era libraries ship; rewrite the unpacked copy once.
def fixRes = { File res ->
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8'); def orig = text
        if (f.parentFile.name.startsWith('values')) {
            text = text.replaceAll(/<id(\s+[^>]*?)\/>/, '<item type="id"$1/>')
                       .replaceAll(/<id(\s+[^>]*?)>([^<]*)<\/id>/, '<item type="id"$1>$2</item>')
            // format= on a redeclared android: attr inside declare-styleable
            // attributes newer than the framework-res.apk that aapt links against
            text = text.replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            text = text.replaceAll(/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
            text = text.replaceAll(/(<attr\b[^>]*?name="android:[^"]+"[^>]*?)\s+format="[^"]*"/, '$1')
                       .replaceAll(/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]+")/, '$1$2')
        } else {
            text = text.replace('"@id/', '"@+id/')
        }
        if (text != orig) f.setText(text, 'UTF-8')
    }
}

// ---- 1. AARs onto the class path
def libs = []   // [package, resDir]
project.artifacts.each { a ->
    if (a.type != 'aar' || a.file == null) return
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.baseVersion}")
    if (!new File(dir, '.unpacked').exists()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        def res = new File(dir, 'res')
        // folders for API levels newer than framework-res.apk name framework resources aapt can't find
        if (res.isDirectory()) res.listFiles().findAll { it.name ==~ /.*-v(3[1-9]|[4-9]\d)/ }.each { it.deleteDir() }
        if (res.isDirectory()) fixRes(res)
        new File(dir, '.unpacked').text = a.file.path
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {   // resource-only AAR: an empty jar keeps the class path valid
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler.addedToClasspath = true
    def res = new File(dir, 'res')
    def mf = new File(dir, 'AndroidManifest.xml')
    if (a.scope in ['compile', 'runtime'] && res.isDirectory() && res.list().length > 0 && mf.exists()) {
        def pkg = (mf.getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
        libs << [pkg, res]
    }
}
log.info("android: ${libs.size()} AARs with resources")

// ---- 2. aapt -> R.java + resources.ap_, compiled R classes (skipped when inputs are unchanged)
def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def classesDir = new File(project.build.outputDirectory)
def stampFile = new File(target, 'aapt.stamp')
def inputs = [manifest] + (appRes.exists() ? appRes.listFiles().collectMany { d -> d.listFiles()?.toList() ?: [] } : [])
def stamp = (inputs.collect { "${it.path}:${it.lastModified()}" } + libs.collect { it[1].path } + [appPackage]).join('\n')
if (!(stampFile.exists() && stampFile.text == stamp && apk.exists())) {
    gen.deleteDir(); gen.mkdirs()
    def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path, '-I', frameworkRes, '-J', gen.path, '-F', apk.path,
               '--custom-package', appPackage]
    if (appRes.exists()) cmd += ['-S', appRes.path]
    libs.each { cmd += ['-S', it[1].path] }
    if (appAssets.exists()) cmd += ['-A', appAssets.path]
    def extra = libs.collect { it[0] }.unique() - appPackage
    if (extra) cmd += ['--extra-packages', extra.join(':')]
    def t0 = System.currentTimeMillis()
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) {
        throw new RuntimeException("aapt failed:\n" + out.readLines().findAll { !it.contains('Invalid ID 0x00000000') }.take(60).join('\n'))
    }
    log.info("android: aapt ${System.currentTimeMillis() - t0} ms, ${extra.size() + 1} R packages")

    def javac = ToolProvider.getSystemJavaCompiler()
    def fm = javac.getStandardFileManager(null, null, null)
    def sources = []
    gen.eachFileRecurse(groovy.io.FileType.FILES) { if (it.name.endsWith('.java')) sources << it }
    classesDir.mkdirs()
    t0 = System.currentTimeMillis()
    def ok = javac.getTask(null, fm, null, ['-d', classesDir.path, '--release', '8', '-nowarn', '-proc:none'],
            null, fm.getJavaFileObjectsFromFiles(sources)).call()
    fm.close()
    if (!ok) throw new RuntimeException('javac failed on R.java')
    log.info("android: javac R ${System.currentTimeMillis() - t0} ms (${sources.size()} files)")
    stampFile.text = stamp
}

// ---- 3. Robolectric: use the app's own manifest and resources
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = manifest.absolutePath
props['android_merged_resources'] = appRes.absolutePath
props['android_merged_assets'] = appAssets.absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_custom_package'] = appPackage
cfg.withWriter { props.store(it, 'written by build/android.groovy') }
