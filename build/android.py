#!/usr/bin/env python3
"""Android glue for a Maven-only build, run by exec-maven-plugin at generate-sources.

1. Collects the AndroidX tree of profile 'aars' (POMs only: `dependency:tree`).
2. Picks one version per group:artifact (the highest, as Gradle would), skips Kotlin
   multiplatform root artifacts (X when X-android / X-jvm is also in the tree), takes the
   real packaging from each POM, and fetches them as a flat list (no transitivity), because
   AndroidX POMs name AAR-only artifacts with the default type jar.
3. Unpacks the classes (classes.jar, libs/*.jar, plain jars) into target/classes, or
   target/test-classes for test-scope ones.
4. Runs aapt over app + library res: R.java for the app and every library package, compiled
   with javac into target/classes, and target/android/resources.ap_ for Robolectric.
5. Writes com/android/tools/test_config.properties into target/test-classes.
"""
import os, re, subprocess, sys, zipfile, shutil
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, 'target')
A = os.path.join(T, 'android')
MVN = os.path.join(sys.argv[1], 'bin', 'mvn') if len(sys.argv) > 1 else 'mvn'
APP_PKG = 'com.ralsavan.app'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Declared by the main pom itself (newer versions); never unpacked from the AndroidX tree.
SKIP_GROUPS = ('org.jetbrains.kotlin', 'org.jetbrains.kotlinx', 'org.jetbrains')
# Android attributes newer than framework-res.apk (API 29) that aapt1 cannot resolve.
NEW_ATTRS = ('lStar', 'dataExtractionRules')
# Groups whose artifacts must share one version (Gradle aligns them through module metadata).
ALIGN = ('androidx.lifecycle', 'androidx.navigation', 'androidx.activity', 'androidx.compose.')


def run(cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode:
        sys.exit('FAILED: %s\n%s\n%s' % (' '.join(cmd), r.stdout[-4000:], r.stderr[-4000:]))
    return r.stdout


def vkey(v):
    return [int(x) if x.isdigit() else x for x in re.split(r'[.-]', v)]


def collect():
    """Gradle-like: every group:artifact at the highest version seen anywhere in the tree.
    Maven's nearest-wins picks lower ones, so pin the highest and collect again until stable."""
    pins, tree = {}, os.path.join(A, 'tree.txt')
    for _ in range(6):
        mgmt = ''.join('<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>'
                       '<type>%s</type></dependency>' % (g, a, v, t)
                       for (g, a), v in sorted(pins.items()) for t in ('jar', 'aar'))
        pom = os.path.join(A, 'collect.xml')
        main_pom = open(os.path.join(BASE, 'pom.xml')).read()
        open(pom, 'w').write(re.sub(r'(<id>aars</id>\s*<dependencyManagement>\s*<dependencies>)',
                                    lambda m: m.group(1) + mgmt, main_pom, count=1))
        run([MVN, '-B', '-q', '-f', pom, '-Paars', '-Dverbose',
             'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-DoutputFile=' + tree])
        nodes, main_gas, top, best = {}, set(), None, {}
        for line in open(tree).read().splitlines()[1:]:
            m = re.match(r'^([| +\\-]*)(\(?)([^:\s()]+):([^:\s]+):(\w+):(?:[^:\s]+:)?([^:\s]+):(\w+)', line)
            depth, omitted, g, a, typ, v, scope = len(m.group(1)) // 3, m.group(2), *m.group(3, 4, 5, 6, 7)
            if depth == 1:
                top = g
            if not top.startswith(('androidx.', 'com.google.android.material')) and typ != 'aar':  # Maven itself handles these jars
                main_gas.add((g, a))
                continue
            if vkey(v) > vkey(best.get((g, a), '0')):
                best[(g, a)] = v
            if omitted:
                continue
            n = nodes.setdefault((g, a), {'v': v, 'test': True})
            if vkey(v) > vkey(n['v']):
                n['v'] = v
            n['test'] &= scope == 'test'
        for (g, a) in list(best):
            if g.startswith(ALIGN):
                top_v = max((v for (g2, _), v in best.items() if g2 == g), key=vkey)
                best[(g, a)] = top_v
        stale = {ga: best[ga] for ga, n in nodes.items() if n['v'] != best[ga] and ga[0].startswith('androidx.')}
        if not stale:
            break
        pins.update(stale)
    else:
        sys.exit('android.py: versions did not settle: %s' % stale)
    names = {a for g, a in nodes}
    return {ga: n for ga, n in nodes.items()
            if ga not in main_gas and not ga[0].startswith(SKIP_GROUPS)
            and ga[1] + '-android' not in names and ga[1] + '-jvm' not in names}


def packaging(repo, g, a, v):
    pom = os.path.join(repo, g.replace('.', '/'), a, v, '%s-%s.pom' % (a, v))
    if not os.path.exists(pom):
        return 'jar'
    m = re.search(r'<packaging>(\w+)</packaging>', open(pom).read())
    return 'aar' if m and m.group(1) == 'aar' else 'jar'


def fetch(nodes):
    repo = run([MVN, '-B', '-q', 'help:evaluate', '-Dexpression=settings.localRepository',
                '-DforceStdout', '-f', os.path.join(BASE, 'pom.xml')])
    repo = re.sub(r'\x1b\[[0-9;]*m', '', repo).strip()
    flat = os.path.join(A, 'flat')
    os.makedirs(flat, exist_ok=True)
    deps = ''.join(
        '<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>'
        '<type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
        '</exclusion></exclusions></dependency>\n' % (g, a, n['v'], packaging(repo, g, a, n['v']))
        for (g, a), n in sorted(nodes.items()))
    open(os.path.join(flat, 'pom.xml'), 'w').write(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        '<groupId>flat</groupId><artifactId>flat</artifactId><version>1</version>'
        '<dependencies>\n%s</dependencies></project>\n' % deps)
    lst = os.path.join(flat, 'list.txt')
    run([MVN, '-B', '-q', '-f', os.path.join(flat, 'pom.xml'),
         'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:list',
         '-DoutputAbsoluteArtifactFilename=true', '-DoutputFile=' + lst])
    files = {}
    for line in open(lst):
        parts = re.sub(r' -- module .*', '', line).strip().split(':')
        if len(parts) >= 6 and (parts[0], parts[1]) in nodes:
            files[(parts[0], parts[1])] = ':'.join(parts[5:]) if len(parts) > 6 else parts[-1]
    return files


def unpack_jar(zf_or_path, dest):
    z = zf_or_path if isinstance(zf_or_path, zipfile.ZipFile) else zipfile.ZipFile(zf_or_path)
    for n in z.namelist():
        if (n.endswith('.class') and not n.startswith('META-INF/versions/') and n != 'module-info.class') \
                or re.match(r'META-INF/[^/]+\.kotlin_module$', n) or n.startswith('META-INF/services/'):
            z.extract(n, dest)


def strip_new_attrs(resdir):
    pat = re.compile(r'\s*<(attr|item) name="android:(%s)"[^>]*?(/>|>[^<]*</\1>)' % '|'.join(NEW_ATTRS))
    apat = re.compile(r'\s(android|app):(%s)="[^"]*"' % '|'.join(NEW_ATTRS))
    for root, _, fs in os.walk(resdir):
        for f in fs:
            if f.endswith('.xml'):
                p = os.path.join(root, f)
                s = open(p, encoding='utf-8').read()
                s2 = apat.sub(lambda m: '' if m.group(1) == 'android' else m.group(0), pat.sub('', s))
                s2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s2)  # aapt2-only syntax
                if s2 != s:
                    open(p, 'w', encoding='utf-8').write(s2)


def main():
    shutil.rmtree(A, ignore_errors=True)
    os.makedirs(A)
    nodes = collect()
    files = fetch(nodes)
    libres, pkgs = [], []
    for (g, a), path in sorted(files.items()):
        dest = os.path.join(T, 'test-classes' if nodes[(g, a)]['test'] else 'classes')
        if not path.endswith('.aar'):
            unpack_jar(path, dest)
            continue
        with zipfile.ZipFile(path) as z:
            for n in z.namelist():
                if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n):
                    tmp = os.path.join(A, 'jars', a + '-' + n.replace('/', '_'))
                    os.makedirs(os.path.dirname(tmp), exist_ok=True)
                    open(tmp, 'wb').write(z.read(n))
                    unpack_jar(tmp, dest)
            res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            rtxt = z.read('R.txt').decode() if 'R.txt' in z.namelist() else ''
            if res:
                d = os.path.join(A, 'res', g + '_' + a)
                for n in res:
                    z.extract(n, d)
                strip_new_attrs(os.path.join(d, 'res'))
                libres.append(os.path.join(d, 'res'))
            if rtxt.strip() and pkg not in pkgs:
                pkgs.append(pkg)
    gen = os.path.join(A, 'r-src')
    os.makedirs(gen)
    apk = os.path.join(A, 'resources.ap_')
    # The app's manifest names one of them too (dataExtractionRules): aapt gets a copy without them.
    manifest = os.path.join(A, 'AndroidManifest.xml')
    open(manifest, 'w', encoding='utf-8').write(re.sub(r'\sandroid:(%s)="[^"]*"' % '|'.join(NEW_ATTRS), '',
                                                       open(os.path.join(BASE, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-S', os.path.join(BASE, 'src/main/res')]
    for r in libres:
        cmd += ['-S', r]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', apk, '--extra-packages', ':'.join(pkgs)]
    open(os.path.join(A, 'aapt-cmd.txt'), 'w').write(' '.join(cmd) + '\n')
    run(cmd)
    srcs = [os.path.join(r, f) for r, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    run(['javac', '-nowarn', '--release', '17', '-d', os.path.join(T, 'classes')] + srcs)
    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    assets = os.path.join(BASE, 'src/main/assets')
    open(os.path.join(cfg, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_merged_assets=%s\n'
        'android_resource_apk=%s\nandroid_custom_package=%s\n' % (
            os.path.join(BASE, 'src/main/AndroidManifest.xml'), os.path.join(BASE, 'src/main/res'),
            assets, apk, APP_PKG))
    print('android.py: %d artifacts, %d res dirs, R for %d packages' % (len(files), len(libres), len(pkgs) + 1))


main()
