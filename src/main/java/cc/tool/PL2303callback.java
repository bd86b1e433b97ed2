package cc.tool;

/**
 * Callbacks for PL2303 device lifecycle and modem control line changes; each state flag gives the
 * line's current level.
 */
public interface PL2303callback {
    public void onInitSuccess(String msg);

    public void onInitFailed(String msg);

    public void onDeviceDetached(String msg);

    //
    //  update the status of CTS state
    //
    public void onCTS(boolean state);

    //
    //  update the status of RI state
    //
    public void onRI(boolean state);

    //
    //  update the status of DSR state
    //
    public void onDSR(boolean state);

    //
    //  update the status of DCD state
    //
    public void onDCD(boolean state);
}
