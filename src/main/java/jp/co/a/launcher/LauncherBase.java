/*
 * Empty base class for the launcher; it declares no members.
 */
package jp.co.a.launcher;

public class LauncherBase {
}
