/*
 * Adds span bookkeeping to a fixed CharSequence. Characters are read from the wrapped text. Spans
 * live in four parallel arrays in insertion order, with an IdentityHashMap from each tag to its
 * slot. The first count slots are valid and indexByTag names exactly those tags, so setSpan,
 * removeSpan and the lookups rely on the map staying in step with the arrays. Tags are matched by
 * identity, not by equals.
 */
package app.editor;

import android.text.GetChars;
import android.text.Spannable;
import android.text.TextUtils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.IdentityHashMap;

public final class SpanStore implements Spannable, GetChars {
	public final CharSequence text;
	public final IdentityHashMap indexByTag = new IdentityHashMap();
	public Object[] spans = new Object[16];
	public int[] starts = new int[16];
	public int[] ends = new int[16];
	public int[] flags = new int[16];
	public int count = 0;

	public SpanStore(CharSequence t) {
		this.text = t;
	}

	public char charAt(int i) {
		return this.text.charAt(i);
	}

	public String toString() {
		return this.text.toString();
	}

	public void getChars(int i, int j, char[] a, int k) {
		TextUtils.getChars(this.text, i, j, a, k);
	}

	/**
	 * An unknown tag gives -1 here and from getSpanStart, and 0 from getSpanFlags.
	 */
	public int getSpanEnd(Object tag) {
		Integer index = (Integer) this.indexByTag.get(tag);
		return index == null ? -1 : this.ends[index];
	}

	public int getSpanFlags(Object tag) {
		Integer index = (Integer) this.indexByTag.get(tag);
		return index == null ? 0 : this.flags[index];
	}

	public int getSpanStart(Object tag) {
		Integer index = (Integer) this.indexByTag.get(tag);
		return index == null ? -1 : this.starts[index];
	}

	/**
	 * Returns matches in insertion order as an array of the requested class. A span that touches
	 * the query only at an edge is excluded unless it or the query is empty: span 2 to 5 misses
	 * query 5 to 8 but matches query 5 to 5.
	 */
	public Object[] getSpans(int queryStart, int queryEnd, Class type) {
		Object[] result = (Object[]) Array.newInstance(type == null ? Object.class : type, this.count);
		int found = 0;

		for(int i = 0; i < this.count; ++i) {
			if (this.starts[i] <= queryEnd && this.ends[i] >= queryStart && (this.starts[i] == this.ends[i] || queryStart == queryEnd || this.starts[i] != queryEnd && this.ends[i] != queryStart)) {
				if (type == null || type == Object.class || type.isInstance(this.spans[i])) {
					result[found++] = this.spans[i];
				}
			}
		}

		// The count-sized array is trimmed only when fewer than count spans matched.
		return found == result.length ? result : Arrays.copyOf(result, found);
	}

	public int length() {
		return this.text.length();
	}

	/**
	 * Returns the smallest start or end of a matching span that lies strictly between start and
	 * limit, or limit if there is none. Spans 3 to 7 and 5 to 9 with start 4 and limit 10 give 5.
	 */
	public int nextSpanTransition(int start, int limit, Class type) {
		int nextLimit = limit;

		for(int i = 0; i < this.count; ++i) {
			if (type == null || type == Object.class || type.isInstance(this.spans[i])) {
				int s = this.starts[i];
				int e = this.ends[i];
				if (s > start && s < nextLimit) {
					nextLimit = s;
				}

				if (e > start && e < nextLimit) {
					nextLimit = e;
				}
			}
		}

		return nextLimit;
	}

	public CharSequence subSequence(int start, int end) {
		return this.text.subSequence(start, end);
	}

	public void setSpan(Object tag, int start, int end, int flags) {
		// A null tag or a range outside 0 to length throws IndexOutOfBoundsException; flags are
		// stored without being interpreted.
		if (tag != null && start >= 0 && end >= start && end <= this.length()) {
			Integer index = (Integer) this.indexByTag.get(tag);
			int i;
			// Setting an existing tag updates its slot in place, so it keeps its position in the
			// order.
			if (index != null) {
				i = index;
				this.starts[i] = start;
				this.ends[i] = end;
				this.flags[i] = flags;
			} else {
				int needed = this.count + 1;
				Object[] current = this.spans;
				if (needed > current.length) {
					// Capacity doubles, so adding the 17th span grows the arrays from 16 to 32.
					i = Math.max(needed, current.length * 2);
					this.spans = Arrays.copyOf(this.spans, i);
					this.starts = Arrays.copyOf(this.starts, i);
					this.ends = Arrays.copyOf(this.ends, i);
					this.flags = Arrays.copyOf(this.flags, i);
				}

				this.spans[this.count] = tag;
				this.starts[this.count] = start;
				this.ends[this.count] = end;
				this.flags[this.count] = flags;
				this.indexByTag.put(tag, this.count);
				this.count++;
			}

		} else {
			throw new IndexOutOfBoundsException("setSpan (" + start + " ... " + end + ") length=" + this.length());
		}
	}

	public void removeSpan(Object tag) {
		Integer index = (Integer) this.indexByTag.remove(tag);
		if (index != null) {
			// Later entries shift down one slot and are re-entered in the map under their new
			// index. Removing slot 1 of 4 moves slots 2 and 3 to 1 and 2.
			int moveCount = this.count - index - 1;
			if (moveCount > 0) {
				System.arraycopy(this.spans, index + 1, this.spans, index, moveCount);
				System.arraycopy(this.starts, index + 1, this.starts, index, moveCount);
				System.arraycopy(this.ends, index + 1, this.ends, index, moveCount);
				System.arraycopy(this.flags, index + 1, this.flags, index, moveCount);

				for(int i = index; i < this.count - 1; ++i) {
					this.indexByTag.put(this.spans[i], i);
				}
			}

			this.count--;
			// Clearing the freed slot drops the array's reference to the last tag.
			this.spans[this.count] = null;
		}
	}
}
