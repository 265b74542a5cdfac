package app.editor;

/**
 * Declares callbacks for a host object: item-level calls addressed by an int position, text
 * insertion and replacement, and prompt sending and AI requests. The prompt and AI calls pass a
 * prompt, a default context and either a RowColumnPair or a NotifyingSpannableBuilder. It also
 * declares an isAllowed query keyed by an action string, plus loading, status, title, hint and
 * keyboard controls. No behaviour or call order is defined here; implementations supply it.
 */
public interface EditorListener {
	public int getCount() ;

	public void setLoading(boolean loading) ;

	public boolean isAllowed(String action) ;

	public void dismiss();
	
	public void showDialog(String prompt, RowColumnPair idx) ;

	public void reset();

	public void close() ;

	public void sendPrompt(String promptStr, String defaultContext, String target, RowColumnPair idx) ;

	public void replaceTextAt(int position, String content2) ;

	public void insertText(String text) ;

	public void reloadData() ;

	public void openLink(String url) ;

	public void setVisibleAt(int position, boolean visible) ;

	public void selectItem(int position, String segment) ;

	public void setStatus(String status) ;

	public void finishEdit() ;

	public void hideKeyboard() ;

	public void refresh() ;

	public void setTitle2(String title) ;

	public void setEnabledState(boolean b) ;

	public void onResult(NotifyingSpannableBuilder beforeModifySpan) ;

	public void applyResult(NotifyingSpannableBuilder beforeModifySpan, String status) ;

	public void onCancel() ;

	public void setHint(String hint) ;

	public void setItemChecked(int position, boolean checked) ;

	public void show2() ;

	public void requestAi(int postion, String prompt, String defaultContext, NotifyingSpannableBuilder editableAi) ;

}
