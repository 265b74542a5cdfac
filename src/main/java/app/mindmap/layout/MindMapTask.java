package app.mindmap.layout;

import co.renbevio.android.mindmap.wm_MindMapView;

/**
 * Runs one action on the view, chosen by code: 0 selects and starts editing, 1 commits the editor
 * text, 2 scrolls, and any other code asks the listener to fold or unfold the node.
 */
public final class MindMapTask implements Runnable {
	public final int action;
	public final wm_MindMapView view;
	public final Connector node;

	public MindMapTask(wm_MindMapView view, Connector node, int action) {
		this.action = action;
		this.view = view;
		this.node = node;
	}

	@Override
	public final void run() {
		switch (this.action) {
			case 0:
				this.view.selectNode(this.node);
				this.view.startEdit(this.node, true);
				return;
			case 1:
				String text = this.view.editor.getText().toString();

				// trim leading and trailing whitespace by code point
				int length = text.length();
				int start = 0;
				while (start < length) {
					int codePoint = text.codePointAt(start);
					if (!Character.isWhitespace(codePoint))
						break;
					start += Character.charCount(codePoint);
				}
				while (length > start) {
					int codePoint = text.codePointBefore(length);
					if (!Character.isWhitespace(codePoint))
						break;
					length -= Character.charCount(codePoint);
				}
				// Inner newlines are removed as well, so the stored node text is always a single
				// line.
				text = text.substring(start, length).replace("\n", "");
				this.view.updateNodeText(node, text);
				return;
			case 2:
				this.view.scrollToNode(this.node);
				return;
			default:
				// This requires listenerRef to still hold a listener.
				MindMapListener listener = (MindMapListener) this.view.listenerRef.get();
				String id = this.node.id;
				listener.updateSpanText(this.node.start, this.node.end, id);
		}
	}
}
