// Stand-in for the Qnext client's skin engine: the registry handed to plug-ins at start (the plug-in uses none of it).
package com.qnext.skin;

public class SkinRegistry
{
}
