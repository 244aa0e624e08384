/*
 * Chooses what FileCopy copies; a rejected directory drops its whole subtree.
 */
package com.dalvelia.installer.util;

import java.io.File;

public interface Filter
{
    public boolean include(File f);
}
