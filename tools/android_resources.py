#!/usr/bin/env python3
"""Does the Android build's part that Maven has no plugin for (run by exec-maven-plugin).

Unpacks the AARs that maven-dependency-plugin copied into target/aars/{main,test}, puts their classes
on the class path (target/classes or target/test-classes), runs Debian's aapt over the app's and the
libraries' resources to make R and the resources apk, and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar, dest):
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(dest)
    return dest


def copy_classes(unpacked, classes_dir):
    jars = [os.path.join(unpacked, "classes.jar")] + glob.glob(os.path.join(unpacked, "libs", "*.jar"))
    for jar in filter(os.path.isfile, jars):
        with zipfile.ZipFile(jar) as archive:
            for name in archive.namelist():
                if name.endswith("/") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", name):
                    continue
                archive.extract(name, classes_dir)


def fix_resources(res_dir):
    """aapt 10 rejects two forms that these AARs use; rewrite them in the unpacked copy."""
    for path in glob.glob(os.path.join(res_dir, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
        fixed = re.sub(r'\s*android:lStar="[^"]*"', "", fixed)
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def manifest_package(unpacked):
    with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as f:
        match = re.search(r'package="([^"]+)"', f.read())
    return match.group(1) if match else None


def main(basedir, target):
    main_aars = sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, "aars", "test", "*.aar")))
                 if os.path.basename(a) not in main_names]
    unpacked_root = os.path.join(target, "aar-unpacked")
    res_dirs, packages = [], []
    for aar, classes_dir in [(a, "classes") for a in main_aars] + [(a, "test-classes") for a in test_aars]:
        unpacked = unpack(aar, os.path.join(unpacked_root, os.path.basename(aar)[:-4]))
        copy_classes(unpacked, os.path.join(target, classes_dir))
        if classes_dir != "classes":
            continue
        res = os.path.join(unpacked, "res")
        package = manifest_package(unpacked)
        if os.path.isdir(res) and os.listdir(res) and package and package != "com.bratenia":
            fix_resources(res)
            res_dirs.append(res)
            packages.append(package)

    r_dir = os.path.join(target, "generated-sources", "r")
    android_dir = os.path.join(target, "android")
    os.makedirs(r_dir, exist_ok=True)
    os.makedirs(android_dir, exist_ok=True)
    assets = os.path.join(basedir, "src", "main", "assets")
    if not os.path.isdir(assets):
        assets = os.path.join(android_dir, "assets")
        os.makedirs(assets, exist_ok=True)
    manifest = os.path.join(basedir, "src", "main", "AndroidManifest.xml")
    # framework-res is API 29, which has no "microphone" service type; Robolectric reads the real manifest.
    aapt_manifest = os.path.join(android_dir, "AndroidManifest.xml")
    with open(manifest, encoding="utf-8") as f:
        text = re.sub(r'\s*android:foregroundServiceType="[^"]*"', "", f.read())
    with open(aapt_manifest, "w", encoding="utf-8") as f:
        f.write(text)
    apk = os.path.join(android_dir, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", aapt_manifest, "-S", os.path.join(basedir, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK_RES, "-J", r_dir, "--custom-package", "com.bratenia",
                "--extra-packages", ":".join(dict.fromkeys(packages)), "-A", assets, "-F", apk]
    subprocess.run(command, check=True)

    # core 1.13.1 reads the styleable index of android:lStar, which aapt 10 cannot compile.
    for r_java in glob.glob(os.path.join(r_dir, "**", "R.java"), recursive=True):
        with open(r_java, encoding="utf-8") as f:
            text = f.read()
        if "ColorStateListItem_lStar" in text and "ColorStateListItem_android_lStar" not in text:
            text = re.sub(r"(public static final int ColorStateListItem_lStar\s*=\s*(\w+);)",
                          r"\1\n        public static final int ColorStateListItem_android_lStar=\2;", text)
            with open(r_java, "w", encoding="utf-8") as f:
                f.write(text)

    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={manifest}\n"
                f"android_resource_apk={apk}\n"
                f"android_merged_assets={assets}\n"
                "android_custom_package=com.bratenia\n")
    shutil.rmtree(os.path.join(target, "tmp"), ignore_errors=True)
    os.makedirs(os.path.join(target, "tmp"), exist_ok=True)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
