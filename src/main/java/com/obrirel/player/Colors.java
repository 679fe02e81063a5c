/*
 * Holds theme settings; the fragments below read main as a hex colour with no leading '#'.
 */
package com.obrirel.player;

public class Colors {

    public String main;
    public String background;
    public int menuAlpha;
    public String menu;
    public String transport;
    public String text;
    public String titleBar;
}
