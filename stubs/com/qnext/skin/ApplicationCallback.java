// Stand-in for the Qnext client's skin engine: receiver of the actions of a skin frame's components.
package com.qnext.skin;

public interface ApplicationCallback
{
   void parseAction(InstanceQuery component, String[] tokens, int count);
}
