/*
 * Empty root of the permission class chain; it declares no members.
 */
package jp.co.a.a.permission;

public class PermissionBase {
}
