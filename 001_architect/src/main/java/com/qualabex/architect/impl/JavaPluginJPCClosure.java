/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.qualabex.architect.impl;

class JavaPluginJPCClosure
{
}
