/*
 * Stands in for gcml, the publisher's multi-launcher library that MultiLauncherInterface loads
 * before gcmlj. The Java natives live in gcmlj; this library only has to exist.
 */
