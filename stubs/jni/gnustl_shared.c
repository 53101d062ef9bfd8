/*
 * Stand-in for the Android NDK's C++ runtime, libgnustl_shared.so, which DalrodexStartup loads
 * before the kit's own native library. It is empty: the kit's library here is plain C and needs
 * nothing from it; it only has to exist and load.
 */
