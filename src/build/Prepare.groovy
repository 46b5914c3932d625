// Build step (generate-sources), run by gmavenplus-plugin:
// 1. copies src/main/java into target/main-src, less the files that pom.xml's excluded.sources names;
// 2. unpacks each AAR dependency and puts its classes.jar and libs/*.jar on the class path
//    (Maven resolves AARs but puts none on a class path);
// 3. runs Debian's aapt over the app's resources and the AARs' resources: the resource apk that
//    Robolectric loads, and the R classes of the AAR packages. The app's three R.java files are
//    written by hand, so aapt's R for those packages is dropped.
import groovy.ant.AntBuilder
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def ant = new AntBuilder()

def mainSrc = new File(target, 'main-src')
ant.delete(dir: mainSrc, quiet: true)
ant.copy(todir: mainSrc) {
    fileset(dir: new File(base, 'src/main/java'), excludes: (session.userProperties['excluded.sources'] ?: project.properties['excluded.sources']).replaceAll(/\s+/, ''))
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def extra = []
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        ant.unzip(src: a.file, dest: dir)
    }
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    jars.findAll { it.exists() }.eachWithIndex { jar, i ->
        def x = new DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'jar', "aar-classes-$i", jarHandler)
        x.file = jar
        extra << x
    }
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) {
        // aapt v1 knows neither android:lStar (API 31) nor <id name=".."/> in values files.
        res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def text = f.getText('UTF-8')
                def fixed = text.replaceAll(/<attr name="android:lStar"\s*\/>/, '<attr name="lStar" format="float"/>')
                        .replaceAll(/android:lStar/, 'lStar')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                if (fixed != text) f.write(fixed, 'UTF-8')
            }
        }
        resDirs << res
        packages << (new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text())
    }
}
// setArtifactFilter (called before each mojo) rebuilds the artifacts from the resolved set.
project.resolvedArtifacts = new LinkedHashSet(project.artifacts + extra)
project.artifacts = new LinkedHashSet(project.artifacts + extra)

def rDir = new File(target, 'generated-sources/aapt')
ant.delete(dir: rDir, quiet: true)
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
cmd += ['-F', new File(target, 'resources.ap_').path, '-J', rDir.path]
def proc = cmd.execute()
def out = new StringBuffer(), err = new StringBuffer()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    throw new IllegalStateException("aapt failed:\n$out$err")
}
['com/norvevik/mobile', 'com/norvevik/mobileaccesscore', 'com/norvevik/mobileaccess/telmetia'].each {
    new File(rDir, "$it/R.java").delete()
}
