/*
 * Adds nothing; all behavior comes from DTHMain.
 */
package com.i3d.designthishome;

public class Main extends DTHMain
{
}
