#!/usr/bin/env python3
"""Android part of the Maven build (run by maven-antrun at generate-sources, from the project root).

1. Unzips each AAR that maven-dependency-plugin copied into target/aar-files and extracts its
   classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path).
2. Rewrites the AARs' res/ where Debian's aapt v1 (API 29) rejects it.
3. Links the app's res/ with every AAR's res/ in one aapt run: R.java for com.tallevel.cancha,
   com.tallevel.grdroid and every library package, and target/aapt/resources.ap_ for Robolectric.
4. Writes com.tallevel.cancha.BuildConfig and compiles it with the R classes into target/classes.
Usage: android_build.py <framework-res.apk> [<build directory>]
"""
import glob, hashlib, os, re, shutil, subprocess, sys, time, zipfile

FRAMEWORK = sys.argv[1]
TARGET = sys.argv[2] if len(sys.argv) > 2 else os.environ.get("ANDROID_BUILD_TARGET", "target")
AARS = os.path.join(TARGET, "aars")
CLASSES = os.path.join(TARGET, "classes")
GEN = os.path.join(TARGET, "generated-sources", "android")
APK = os.path.join(TARGET, "aapt", "resources.ap_")
MANIFEST = "src/main/AndroidManifest.xml"
APP_RES = os.environ.get("ANDROID_APP_RES", "src/main/res")
APP_PACKAGES = ["com.tallevel.grdroid", "com.tallevel.grshare"]  # R of the grdroid and grshare files


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(AARS, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        fix_res(out)
    jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for member in z.namelist():
                    if not member.startswith("META-INF/MANIFEST"):
                        z.extract(member, CLASSES)
    return out


MACROS = {}


def collect_macros(res):
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, text in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            MACROS[name] = text.strip()


def fix_res(aar_dir):
    res = os.path.join(aar_dir, "res")
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):  # aapt v1 knows no qualifier -v30 and above
        m = re.search(r"-v(\d+)(-|$)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))


def rewrite(path, ids):
    text = open(path, encoding="utf-8").read()
    old = text
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)  # <id> elements as <item type="id">
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')  # lStar is newer than API 29
    if "android:lStar=" in text:
        text = text.replace("android:lStar=", "app:lStar=")
        if "xmlns:app=" not in text:
            text = re.sub(r"(<selector\b)", r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
    text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)  # macros are inlined
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: MACROS.get(m.group(1), m.group(0)), text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item type="dimen" name="\1">\2</item>', text)  # percent dimens as plain items

    def styleable(m):  # each attr once, android: attrs without a format
        seen, out = set(), []
        for a in re.findall(r"<attr\b[^>]*?(?:/>|>.*?</attr>)", m.group(2), re.S):
            n = re.search(r'name="([^"]+)"', a).group(1)
            if n in seen:
                continue
            seen.add(n)
            if n.startswith("android:"):
                a = re.sub(r'\s+format="[^"]*"', "", a)
            out.append(a)
        return m.group(1) + "\n".join(out) + m.group(3)
    text = re.sub(r"(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", styleable, text, flags=re.S)
    ids.update(re.findall(r"@\+id/([A-Za-z0-9_]+)", text))  # ids that layouts declare with @+id/
    if text != old:
        open(path, "w", encoding="utf-8").write(text)


def manifest_package(aar_dir):
    m = os.path.join(aar_dir, "AndroidManifest.xml")
    if os.path.exists(m):
        found = re.search(r'package="([^"]+)"', open(m, encoding="utf-8").read())
        if found:
            return found.group(1)
    return None


def stamp(paths):
    h = hashlib.sha1()
    for p in sorted(paths):
        for root, _, files in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for f in sorted(files):
                fp = os.path.join(root, f)
                h.update(fp.encode())
                h.update(str(os.path.getmtime(fp)).encode())
    return h.hexdigest()


def main():
    os.makedirs(CLASSES, exist_ok=True)
    aars = sorted(glob.glob(os.path.join(TARGET, "aar-files", "*.aar")))
    key = stamp(aars + [APP_RES, MANIFEST, "tools/android_build.py"])
    stamp_file = os.path.join(TARGET, "aapt", "stamp")
    if os.path.exists(stamp_file) and open(stamp_file).read() == key and os.path.exists(APK):
        print("android_build: resources up to date")
        return
    dirs = [unpack(a) for a in aars]
    for d in dirs:
        collect_macros(os.path.join(d, "res"))
    ids = set()
    lib_res, packages = [], []
    for d in dirs:
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            for f in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
                rewrite(f, ids)
            lib_res.append(res)
        rtxt = os.path.join(d, "R.txt")
        pkg = manifest_package(d)
        if pkg and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and pkg not in packages:
            packages.append(pkg)
    id_res = os.path.join(TARGET, "aapt", "lib-ids", "values")
    os.makedirs(id_res, exist_ok=True)
    with open(os.path.join(id_res, "ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
           "-I", FRAMEWORK, "-J", GEN, "-F", APK]
    for r in [APP_RES] + lib_res + [os.path.dirname(id_res)]:
        if os.path.isdir(r):
            cmd += ["-S", r]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["--extra-packages", ":".join(packages + APP_PACKAGES)]
    subprocess.run(cmd, check=True)
    bc = os.path.join(GEN, "com", "tallevel", "cancha", "BuildConfig.java")
    with open(bc, "w") as f:
        f.write("package com.tallevel.cancha;\n\npublic final class BuildConfig {\n"
                "    public static final String BUILD_TIME = \"%s\";\n}\n" % time.strftime("%Y-%m-%d %H:%M:%S"))
    sources = glob.glob(os.path.join(GEN, "**", "*.java"), recursive=True)
    with open(os.path.join(TARGET, "aapt", "sources.txt"), "w") as f:
        f.write("\n".join(sources))
    subprocess.run(["javac", "-nowarn", "-J-Xmx2g", "--release", "17", "-d", CLASSES, "@" + os.path.join(TARGET, "aapt", "sources.txt")],
                   check=True)
    open(stamp_file, "w").write(key)


if __name__ == "__main__":
    main()
