/*
 * Stands in for NPGameDLL, the nProtect GameGuard library that GameGuardImpl loads before gani_gg.
 * The Java natives live in gani_gg; this library only has to exist.
 */
