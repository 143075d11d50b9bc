#!/bin/sh
# Stand-in for the board's /system/bin/run_calibration.sh, which runs the touch calibration for the
# resolution given as its two arguments. Nothing on the device is rebuilt: this one checks and
# prints the resolution, and exits 0 only when both are positive whole numbers.
if [ $# -ne 2 ]; then
	echo "usage: run_calibration.sh WIDTH HEIGHT"
	exit 2
fi
for v in "$1" "$2"; do
	case "$v" in
	''|*[!0-9]*|0*) echo "not a positive whole number: '$v'"; exit 1 ;;
	esac
done
echo "Calibrating for a $1x$2 screen"
