/* Stand-in for the native core library libcore.so: the Maven build compiles this empty file with gcc -shared -fPIC. */
