/*
 * ArrayList subclass that adds only two constructors and a check on the sign of its size.
 */
package app.ui;

import java.util.ArrayList;

public final class SafeList<E> extends ArrayList<E> {
  public SafeList() {
    super();
  }

  public SafeList(int i) {
    super(i);
  }

  public boolean isSizeNegative(){
    return size() < 0;
  }
}
