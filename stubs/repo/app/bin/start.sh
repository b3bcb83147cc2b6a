# Example application: writes the arguments it was started with to started.txt
printf '%s\n' "$@" > started.txt
