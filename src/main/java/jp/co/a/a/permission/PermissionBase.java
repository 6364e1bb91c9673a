package jp.co.a.a.permission;

/**
 * Root of the permission chain. It holds no state or members.
 */
public class PermissionBase {
}
