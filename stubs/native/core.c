/* Stand-in for the native core library libcore.so (built by the build with gcc -shared -fPIC). */
