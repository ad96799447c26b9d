/*
 * Stand-in for the server's API (branobex.object.FormRef): a form item that stands for the form of that name.
 */
package branobex.object;

public class FormRef extends BranoBexObject implements FormItem {

	private static final long serialVersionUID = 1L;
}
