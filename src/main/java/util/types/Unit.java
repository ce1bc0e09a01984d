/*
 * One shared value returned by callbacks that have nothing to return; toString gives a fixed name.
 */
package util.types;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    public String toString() {
        return "kotlin.Unit";
    }
}
