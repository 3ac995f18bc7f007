#!/usr/bin/env python3
"""Prepares what `mvn test` needs and Maven cannot do alone: fetches deps.txt with one Maven call,
packs each scope's AAR and jar classes with a generated R for every library package into
build/compile.jar and build/test.jar, and builds build/app.apk from the app's resources with aapt."""
import glob, os, re, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
SCOPES = {"main": "compile", "test": "test", "provided": "provided"}


def fetch():
    deps = ""
    for line in open("deps.txt"):
        if line.strip() and not line.startswith("#"):
            scope, kind, group, version, *artifacts = line.split()
            for artifact in artifacts:
                deps += (f"<dependency><groupId>{group}</groupId><artifactId>{artifact}</artifactId>"
                         f"<version>{version}</version><type>{kind}</type><scope>{SCOPES[scope]}</scope>"
                         "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                         "</exclusion></exclusions></dependency>\n")
    with open("build/fetch.xml", "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId>"
                "<artifactId>fetch</artifactId><version>1</version>"
                f"<dependencies>\n{deps}</dependencies></project>\n")
    subprocess.run(["mvn", "-B", "-f", "build/fetch.xml", "dependency:copy-dependencies",
                    "-Dmdep.useSubDirectoryPerScope=true"], check=True)


IDS, NEXT_ID = {}, {}


def r_java(package, entries):
    types = {}
    for kind, type_, name, value in entries:
        if kind == "int[]":
            field = f"public static int[] {name} = {value};"
        elif type_ == "styleable":
            field = f"public static final int {name} = {value};"
        else:
            # Each distinct type/name gets one id, with the type byte from 0x20 up, clear of the app's.
            if (type_, name) not in IDS:
                NEXT_ID.setdefault(type_, 0x7F000000 | (0x20 + len(NEXT_ID)) << 16)
                IDS[type_, name] = NEXT_ID[type_]
                NEXT_ID[type_] += 1
            field = f"public static final int {name} = {IDS[type_, name]:#x};"
        types.setdefault(type_, []).append(field)
    body = "".join(f"public static final class {t} {{\n" + "\n".join(fields) + "\n}\n"
                   for t, fields in types.items())
    return f"package {package};\npublic final class R {{\n{body}}}\n"


def pack(scope):
    src = f"build/r-{scope}"
    os.makedirs(src, exist_ok=True)
    with zipfile.ZipFile(f"build/{scope}.jar", "w") as out:
        names = set()

        def copy(jar):
            for entry in jar.infolist():
                if entry.filename not in names and not entry.filename.endswith("module-info.class"):
                    names.add(entry.filename)
                    out.writestr(entry, jar.read(entry))

        for path in sorted(glob.glob(f"build/target/dependency/{scope}/*")):
            with zipfile.ZipFile(path) as archive:
                if path.endswith(".jar"):
                    copy(archive)
                    continue
                with zipfile.ZipFile(archive.open("classes.jar")) as classes:
                    copy(classes)
                manifest = archive.read("AndroidManifest.xml").decode()
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                if "R.txt" in archive.namelist():
                    entries = [re.match(r"(\S+) (\S+) (\S+) (.*)", line).groups()
                               for line in archive.read("R.txt").decode().splitlines() if line]
                    folder = f"{src}/{package.replace('.', '/')}"
                    os.makedirs(folder, exist_ok=True)
                    with open(f"{folder}/R.java", "w") as f:
                        f.write(r_java(package, entries))
        sources = glob.glob(f"{src}/**/R.java", recursive=True)
        subprocess.run(["javac", "-nowarn", "-d", f"{src}/classes"] + sources, check=True)
        for root, _, files in os.walk(f"{src}/classes"):
            for name in files:
                path = os.path.join(root, name)
                out.write(path, os.path.relpath(path, f"{src}/classes"))


os.makedirs("build", exist_ok=True)
if not os.path.exists("build/test.jar") or os.path.getmtime("build/test.jar") < os.path.getmtime("deps.txt"):
    fetch()
    pack("compile")
    pack("test")
subprocess.run(["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", FRAMEWORK, "-F", "build/app.apk"], check=True)
