package unnamed;

/** Child 0 of the dialog screen: who gets the choice, and whether the dialog is closing. */
public class DialogState extends Widget {
	// true from the choice until the dialog is gone
	public boolean closing;
	/**
	 * May be null; the dialog still closes.
	 */
	public ConnectionListener result;
	/**
	 * When false, only the first button closes the dialog; other buttons are ignored.
	 */
	public boolean cancelable;

	public DialogState(ConnectionListener result, boolean cancelable) {
		super(0, 0, 0, 0);
		this.result = result;
		this.cancelable = cancelable;
	}
}
