/*
 * Holds one list row: a code string and its display name.
 */
package jp.jalvedor.android.route;

public class Route {

    public String code;
    public String name;

    public Route(String code, String name) {
        this.code = code;
        this.name = name;
    }

}
