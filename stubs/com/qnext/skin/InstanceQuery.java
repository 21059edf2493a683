// Stand-in for the Qnext client's skin engine: handle on a component built from a skin frame.
package com.qnext.skin;

import javax.swing.JComponent;

public interface InstanceQuery
{
   JComponent getBaseComponent();
}
