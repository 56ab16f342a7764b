#!/usr/bin/env python3
"""Puts the AAR dependencies on the class path and links the app's resources with aapt2.

Run by Maven in generate-sources: scripts/aapt.py <target dir> <framework-res.apk>
- each runtime AAR's classes.jar and libs/*.jar are unpacked into target/classes (test-only AARs
  into target/test-classes);
- each AAR's res/ and the app's src/main/res are compiled, then linked against framework-res.apk
  into target/aapt/resources.ap_, which Robolectric reads;
- the R classes of the libraries are written to target/generated-sources/aapt. The app's own R is
  the committed src/main/java/com/obbetia/icast/mobile/R.java; values/public.xml keeps its ids.
"""
import os
import shutil
import subprocess
import sys
import zipfile

target, framework = sys.argv[1], sys.argv[2]
work = os.path.join(target, "aapt")
os.makedirs(work, exist_ok=True)


def aars(name):
    with open(os.path.join(target, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack_classes(aar, into):
    os.makedirs(into, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(z.open(entry)) as jar:
                    for member in jar.namelist():
                        if not member.startswith("META-INF/"):
                            jar.extract(member, into)


def manifest_package(aar):
    with zipfile.ZipFile(aar) as z:
        text = z.read("AndroidManifest.xml").decode("utf-8")
    start = text.index('package="') + len('package="')
    return text[start:text.index('"', start)]


main = aars("aars.txt")
compiled = []
packages = []
for aar in main:
    name = os.path.basename(aar)[:-4]
    flat = os.path.join(work, name + ".zip")
    stamp = os.path.join(work, name + ".stamp")
    if not os.path.exists(stamp):
        unpack_classes(aar, os.path.join(target, "classes"))
        res = os.path.join(work, name, "res")
        shutil.rmtree(os.path.join(work, name), ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry.startswith("res/") and not entry.endswith("/"):
                    z.extract(entry, os.path.join(work, name))
        if os.path.isdir(res):
            subprocess.check_call(["aapt2", "compile", "--legacy", "--dir", res, "-o", flat])
        open(stamp, "w").close()
    if os.path.exists(flat):
        compiled.append(flat)
    packages.append(manifest_package(aar))

for aar in aars("test-aars.txt"):
    if aar not in main:
        unpack_classes(aar, os.path.join(target, "test-classes"))

app = os.path.join(work, "app.zip")
if os.path.exists(app):
    os.remove(app)
subprocess.check_call(["aapt2", "compile", "--dir", "src/main/res", "-o", app])

java = os.path.join(target, "generated-sources", "aapt")
shutil.rmtree(java, ignore_errors=True)
command = ["aapt2", "link", "-o", os.path.join(work, "resources.ap_"), "-I", framework,
           "--manifest", "src/main/AndroidManifest.xml", "--auto-add-overlay",
           "--java", java, "--custom-package", "aapt.unused",
           "--extra-packages", ":".join(sorted(set(packages)))]
for flat in compiled + [app]:
    command += ["-R", flat]
subprocess.check_call(command)
shutil.rmtree(os.path.join(java, "aapt"), ignore_errors=True)
