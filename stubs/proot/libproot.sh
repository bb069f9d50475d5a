#!/bin/bash
# A stand-in for proot, the app's libproot.so (nativeLibraryDir), which no registry serves. It takes
# the arguments the app passes to proot and runs the guest command on the host instead of inside the
# root file system: in <rootfs><workdir> when that folder exists, else in <workdir> (a bound host
# folder); the guest's PATH looks in the root file system's folders first, then the host's. The
# guest's absolute paths that exist in the root file system are taken from there. The
# options it does not need (-0, -b, --mount=..., -l, -L, ...) are skipped. Tests copy it to
# nativeLibraryDir/libproot.so.
root=/
work=/
while [ $# -gt 0 ]; do
  case "$1" in
    -r) root=$2; shift 2 ;;
    -w) work=$2; shift 2 ;;
    -v|-b) shift 2 ;;
    -*) shift ;;
    *) break ;;
  esac
done
if [ -d "$root$work" ]; then cd "$root$work" || exit 1; else cd "$work" || exit 1; fi
guest=()
for a in "$@"; do
  case "$a" in
    PATH=*)
      p=""
      IFS=: read -ra dirs <<< "${a#PATH=}"
      for d in "${dirs[@]}"; do p="$p$root$d:"; done
      a="PATH=$p${a#PATH=}" ;;
    /*) if [ -e "$root$a" ]; then a="$root$a"; fi ;;
  esac
  guest+=("$a")
done
exec "${guest[@]}"
