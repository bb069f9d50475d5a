#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project's root.

1. Unpacks every AAR of target/aars and puts its classes (classes.jar and libs/*.jar) into target/aar-classes.
2. Copies each AAR's res/ so that Debian's aapt (v1) can read it.
3. Runs aapt over src/main/res and those copies: R for cc.obrolio, an R for each library from its R.txt, and
   target/resources.ap_, which Robolectric loads through com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, "target")
AARS = os.path.join(T, "aars")
CLASSES = os.path.join(T, "aar-classes")
RES = os.path.join(T, "aar-res")
R_OUT = os.path.join(T, "generated-sources", "r")
APK = os.path.join(T, "resources.ap_")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
ASSETS = os.path.join(ROOT, "src", "main", "assets")


def newest(paths):
    m = 0
    for p in paths:
        for d, _, fs in os.walk(p):
            for f in fs:
                m = max(m, os.path.getmtime(os.path.join(d, f)))
        if os.path.isfile(p):
            m = max(m, os.path.getmtime(p))
    return m


def libraries():
    for aar in sorted(f for f in os.listdir(AARS) if f.endswith(".aar")):
        name, d = aar[:-4], os.path.join(AARS, aar[:-4])
        if not os.path.isdir(d) or os.path.getmtime(d) < os.path.getmtime(os.path.join(AARS, aar)):
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(AARS, aar)) as z:
                z.extractall(d)
        man = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
        yield name, d, re.search(r'package="([^"]+)"', man).group(1)


def unpack_classes(libs):
    stamp = os.path.join(CLASSES, ".done")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= newest([AARS]):
        return
    shutil.rmtree(CLASSES, ignore_errors=True)
    os.makedirs(CLASSES)
    for _, d, _ in libs:
        jars = [os.path.join(d, "classes.jar")]
        if os.path.isdir(os.path.join(d, "libs")):
            jars += [os.path.join(d, "libs", j) for j in sorted(os.listdir(os.path.join(d, "libs"))) if j.endswith(".jar")]
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    z.extractall(CLASSES, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
    open(stamp, "w").close()


API_QUALIFIER = re.compile(r"-v(\d+)$")


def copy_res(libs):
    """aapt v1 stops on several things newer tools accept; this copy mends them."""
    shutil.rmtree(RES, ignore_errors=True)
    macros, files = {}, []
    dirs = []
    for name, d, _ in libs:
        src = os.path.join(d, "res")
        if not os.path.isdir(src) or not os.listdir(src):
            continue
        out = os.path.join(RES, name)
        dirs.append(out)
        for sub in sorted(os.listdir(src)):
            m = API_QUALIFIER.search(sub)
            if m and int(m.group(1)) >= 30:  # these use framework attributes and colours of API 31+
                continue
            os.makedirs(os.path.join(out, sub), exist_ok=True)
            for f in sorted(os.listdir(os.path.join(src, sub))):
                files.append((os.path.join(src, sub, f), os.path.join(out, sub, f), sub))
    for s, _, sub in files:
        if sub.startswith("values") and s.endswith(".xml"):
            for n, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(s, encoding="utf-8").read()):
                macros[n] = v
    for s, o, sub in files:
        if not s.endswith(".xml"):
            shutil.copyfile(s, o)
            continue
        text = open(s, encoding="utf-8").read()
        if sub.startswith("values"):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r'<dimen name="([^"]+)">(\d+)%</dimen>',
                          r'<item type="dimen" name="\1" format="fraction">\2%</item>', text)
            text = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe_styleable, text, flags=re.S)
        if sub.startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        open(o, "w", encoding="utf-8").write(text)
    return dirs


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+):", out))


def dedupe_styleable(m):
    """One <attr> a name; framework attributes newer than framework-res (API 29) are left out."""
    seen, out = set(), []
    for line in m.group(0).split("\n"):
        line = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', line)
        a = re.search(r'<attr name="([^"]+)"\s*/>', line)
        if a:
            if a.group(1) in seen or a.group(1).startswith("android:") and a.group(1)[8:] not in FRAMEWORK_ATTRS:
                continue
            seen.add(a.group(1))
        out.append(line)
    return "\n".join(out)


def library_r(libs, app_r):
    """Each library's R holds the names of its R.txt, with the ids that aapt gave in the app's R. Its styleables
    are rebuilt from R.txt (sorted by the new ids), so they keep framework attributes left out of the app's R."""
    values = {}
    klass = None
    for line in open(app_r, encoding="utf-8"):
        c = re.match(r"\s*public static final class (\w+)", line)
        if c:
            klass = c.group(1)
        v = re.match(r"\s*public static final int (\w+)\s*=\s*(\w+);", line)
        if v and klass != "styleable":
            values[(klass, v.group(1))] = v.group(2)
    for name, d, pkg in libs:
        rtxt = os.path.join(d, "R.txt")
        if pkg == "cc.obrolio" or not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        classes, entries, owner = {}, {}, None
        for parts in (line.split(None, 3) for line in open(rtxt, encoding="utf-8")):
            if len(parts) < 4:
                continue
            kind, typ, n, v = parts
            if kind == "int[]":
                owner, ids = n, [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", v)]
                entries[n] = []
            elif typ == "styleable":
                attr = n[len(owner) + 1:]
                i = ids[int(v)] or int(values.get(("attr", attr), "0x0"), 16)
                if i:
                    entries[owner].append((n, i))
            elif (typ, n) in values:
                classes.setdefault(typ, []).append(f"    public static final int {n} = {values[(typ, n)]};")
        for n, fields in entries.items():
            ordered = sorted(set(i for _, i in fields))
            lines = classes.setdefault("styleable", [])
            lines.append(f"    public static final int[] {n} = {{ {', '.join(hex(i) for i in ordered)} }};")
            lines += [f"    public static final int {f} = {ordered.index(i)};" for f, i in fields]
        out = os.path.join(R_OUT, *pkg.split("."))
        os.makedirs(out, exist_ok=True)
        body = "\n".join(f"  public static final class {t} {{\n" + "\n".join(ls) + "\n  }" for t, ls in sorted(classes.items()))
        open(os.path.join(out, "R.java"), "w", encoding="utf-8").write(f"package {pkg};\n\npublic final class R {{\n{body}\n}}\n")


def main():
    libs = list(libraries())
    unpack_classes(libs)
    test_config()
    inputs = [MANIFEST, APP_RES, AARS, ASSETS, __file__]
    if os.path.exists(APK) and os.path.getmtime(APK) >= newest(inputs):
        return
    aapt(libs)


def aapt(libs):
    global FRAMEWORK_ATTRS
    FRAMEWORK_ATTRS = framework_attrs()
    dirs = copy_res(libs)
    shutil.rmtree(R_OUT, ignore_errors=True)
    os.makedirs(R_OUT)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "-J", R_OUT, "-F", APK, "-S", APP_RES]
    for d in dirs:
        cmd += ["-S", d]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    library_r(libs, os.path.join(R_OUT, "cc", "obrolio", "R.java"))


def test_config():
    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\n"
                f"android_merged_assets={ASSETS}\nandroid_custom_package=cc.obrolio\n")


main()
