#!/usr/bin/env python3
"""Build step run by Maven in generate-sources.

Maven puts no AAR on a class path and has no aapt, so this unpacks each AAR that
copy-dependencies left in target/aar (its classes into target/classes), rewrites the
libraries' res/ folders where Debian's aapt (v1) can't read them, packages the app's and
the libraries' resources into target/caurora.apk for Robolectric, and writes the R classes
of the libraries into target/generated-sources/r. The app's own R.java is in src/.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GENERATED = "caurora.resources"
TARGET = "target"
UNPACKED = os.path.join(TARGET, "aar-unpacked")
SOURCES = os.path.join(TARGET, "generated-sources", "r")
CLASSES = os.path.join(TARGET, "classes")


def rewrite(text, macros):
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"<id name=", "<item type=\"id\" name=", text)
    text = re.sub(r"<attr format=\"[^\"]+\" name=\"android:", "<attr name=\"android:", text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item type="dimen" name="\1">\2</item>', text)
    return text


def copy_res(source, destination, macros):
    for folder in os.listdir(source):
        if re.search(r"-v3\d", folder):
            continue
        os.makedirs(os.path.join(destination, folder), exist_ok=True)
        for name in os.listdir(os.path.join(source, folder)):
            path = os.path.join(source, folder, name)
            out = os.path.join(destination, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = rewrite(f.read(), macros)
            if folder.startswith("layout"):
                text = text.replace("\"@id/", "\"@+id/")
            # core's ColorStateListItem reads android:lStar, which this framework (API 29) lacks.
            text = text.replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>")
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def main():
    shutil.rmtree(UNPACKED, ignore_errors=True)
    shutil.rmtree(SOURCES, ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        folder = os.path.join(UNPACKED, name)
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(folder)
        for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as archive:
                    archive.extractall(CLASSES)
        with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r"package=\"([^\"]+)\"", f.read()).group(1)
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            macros = {}
            for values in glob.glob(os.path.join(res, "values", "*.xml")):
                with open(values, encoding="utf-8") as f:
                    macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", f.read()))
            copy_res(res, os.path.join(folder, "res-aapt"), macros)
            libraries.append((package, os.path.join(folder, "res-aapt")))
        else:
            libraries.append((package, None))

    os.makedirs(SOURCES, exist_ok=True)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
               "-F", os.path.join(TARGET, "caurora.apk"), "-J", SOURCES,
               "--custom-package", GENERATED, "-S", "src/main/res"]
    for _, res in libraries:
        if res:
            command += ["-S", res]
    subprocess.run(command, check=True)

    generated = os.path.join(SOURCES, "R.java")
    with open(generated, encoding="utf-8") as f:
        text = f.read().replace("public static final class", "public static class")
    with open(generated, "w", encoding="utf-8") as f:
        f.write(text)
    types = re.findall(r"public static class (\w+)", text)
    for package in sorted({package for package, _ in libraries}):
        folder = os.path.join(SOURCES, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        nested = "".join("    public static final class %s extends %s.R.%s {}\n" % (t, GENERATED, t)
                         for t in types)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
            f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, nested))


if __name__ == "__main__":
    main()
