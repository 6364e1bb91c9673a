package jp.co.a.launcher;

/**
 * Root of the launcher chain. It holds no state.
 */
public class LauncherBase {
}
