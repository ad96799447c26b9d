/*
 * Stand-in for the server's API (branobex.object.FormItem): what a form or a section holds.
 */
package branobex.object;

public interface FormItem {
}
