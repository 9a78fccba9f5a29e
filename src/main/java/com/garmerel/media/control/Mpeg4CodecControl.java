/*
 * Shows a fixed set of MPEG-4 encoder settings (profile, level and four on/off options) and builds
 * an AWT panel that displays them. The constructor sets every value. getControlComponent builds
 * the panel once, with one row per setting. Each row's text field or checkbox gets a listener that
 * calls the matching setter by reflection and writes the setter's return value back into the
 * widget. Because the setters return the stored value, a user's edit snaps back to the current
 * setting.
 */
package com.garmerel.media.control;

import com.garmerel.util.Trace;
import com.sun.media.ui.TextComp;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;

import javax.media.Codec;

public class Mpeg4CodecControl implements Mpeg4Control {
    Codec codec;
    protected int  profile;
    protected int  level;
    protected boolean fourMotionVectors;
    protected boolean pbFrames;
    protected boolean quarterPel;
    protected boolean mpegQuantization;
    /**
     * Passed to every TextComp and to setEnabled on every checkbox when the panel is built.
     * Changing it later has no effect on a panel that is already cached.
     */
    boolean enabled;

    /**
     * Stays null until getControlComponent finishes all six rows. After a failed build it is still
     * null, so the next call tries again.
     */
    Component controlComponent = null;

    // Constructor
    public Mpeg4CodecControl(Codec codec, int profile, int level,
                             boolean fourMotionVectors, boolean pbFrames, boolean quarterPel, boolean mpegQuantization, boolean enabled) {
        this.codec = codec;
        this.profile = profile;
        this.level = level;
        this.fourMotionVectors = fourMotionVectors;
        this.pbFrames = pbFrames;
        this.quarterPel = quarterPel;
        this.mpegQuantization = mpegQuantization;
        this.enabled = enabled;
    }

    // Settings are fixed at construction; the setters ignore the argument
    // and report the current value.
    public int setProfile(int profile) {
        return this.profile;
    }

    public int getProfile() {
        return profile;
    }

    public int setLevel(int level) {
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public boolean set4MotionVectors(boolean fourMotionVectors) {
        return this.fourMotionVectors;
    }

    public boolean get4MotionVectors() {
        return fourMotionVectors;
    }

    public boolean setPBFrames(boolean pbFrames) {
        return this.pbFrames;
    }

    public boolean getPBFrames() {
        return pbFrames;
    }

    public boolean setQuarterPel(boolean quarterPel) {
        return this.quarterPel;
    }
    
    public boolean getQuarterPel() {
        return quarterPel;
    }

    public boolean setMpegQuantization(boolean mpegQuantization) {
        return this.mpegQuantization;
    }

    public boolean getMpegQuantization() {
        return mpegQuantization;
    }

   

    public Component getControlComponent() {
        if (controlComponent == null) {
            try {
                // getMethod needs the primitive types here, because the setters take int and
                // boolean rather than Integer and Boolean.
                Class booleanArgs[] = {Boolean.TYPE};
                Class intArgs[] = {Integer.TYPE};
                GridBagLayout layout = new GridBagLayout();
                Panel mainPanel = new Panel();
                mainPanel.setLayout(layout);

                // One constraints object is shared by every row. GridBagLayout.setConstraints
                // keeps its own copy, so every row gets the same placement.
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.anchor = GridBagConstraints.LINE_START;
                // REMAINDER makes each row panel the last cell of its grid row, so the rows stack
                // vertically. LINE_START keeps them aligned to the leading edge.
                constraints.gridwidth = GridBagConstraints.REMAINDER;

                {
                    Panel p = new Panel();
                    p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                    p.add(new Label("Profile", Label.LEFT));
                    TextComp text = new TextComp("", Integer.toString(getProfile()), 2, enabled);
                    // The lookup runs on the runtime class, and invoke dispatches virtually, so a
                    // subclass that overrides setProfile gets its own version called. A misspelled
                    // name throws NoSuchMethodException into the catch below, and no panel is
                    // cached.
                    text.setActionListener(new IntFieldListener(text, this, getClass().getMethod("setProfile", intArgs)));
                    p.add(text);
                    p.invalidate();
                    layout.setConstraints(p, constraints);
                    mainPanel.add(p);
                }
                {
                    Panel p = new Panel();
                    p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                    p.add(new Label("Level", Label.LEFT));
                    TextComp text = new TextComp("", Integer.toString(getLevel()), 2, enabled);
                    text.setActionListener(new IntFieldListener(text, this, getClass().getMethod("setLevel", intArgs)));
                    p.add(text);
                    p.invalidate();
                    layout.setConstraints(p, constraints);
                    mainPanel.add(p);
                }
                {
                    Panel p = new Panel();
                    p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                    p.add(new Label("4 Motion Vectors", Label.LEFT));
                    // The checkbox has no label text and no group; the Label added just before it
                    // names the option.
                    Checkbox checkBox = new Checkbox(null, null, get4MotionVectors());
                    checkBox.setEnabled(enabled);
                    checkBox.addItemListener(new BooleanItemListener(checkBox, this, getClass().getMethod("set4MotionVectors", booleanArgs)));
                    p.add(checkBox);
                    p.invalidate();
                    layout.setConstraints(p, constraints);
                    mainPanel.add(p);
                }
                {
                    Panel p = new Panel();
                    p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                    p.add(new Label("PB Frames", Label.LEFT));
                    Checkbox checkBox = new Checkbox(null, null,  getPBFrames());
                    checkBox.setEnabled(enabled);
                    checkBox.addItemListener(new BooleanItemListener(checkBox, this, getClass().getMethod("setPBFrames", booleanArgs)));
                    p.add(checkBox);
                    p.invalidate();
                    layout.setConstraints(p, constraints);
                    mainPanel.add(p);
                }
                {
                    Panel p = new Panel();
                    p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                    p.add(new Label("Quarter Pel", Label.LEFT));
                    Checkbox checkBox = new Checkbox(null, null,  getQuarterPel());
                    checkBox.setEnabled(enabled);
                    checkBox.addItemListener(new BooleanItemListener(checkBox, this, getClass().getMethod("setQuarterPel", booleanArgs)));
                    p.add(checkBox);
                    p.invalidate();
                    layout.setConstraints(p, constraints);
                    mainPanel.add(p);
                }
                {
                    Panel p = new Panel();
                    p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                    p.add(new Label("Mpeg Quantization", Label.LEFT));
                    Checkbox checkBox = new Checkbox(null, null,  getMpegQuantization());
                    checkBox.setEnabled(enabled);
                    checkBox.addItemListener(new BooleanItemListener(checkBox, this, getClass().getMethod("setMpegQuantization", booleanArgs)));
                    p.add(checkBox);
                    p.invalidate();
                    layout.setConstraints(p, constraints);
                    mainPanel.add(p);
                }

                // Cached only after all six rows are built, so a partly built panel is never
                // returned.
                controlComponent = mainPanel;
            } catch(Exception e) {
                // The failure is traced, and null is returned to the caller.
                Trace.write(this, "error, "+e);
            }
       }
 
       return controlComponent;
    }

    /**
     * Links one TextComp to one int setter. When the field fires an action, the typed number is
     * sent to the setter and the field is refreshed from the setter's result.
     */
    class IntFieldListener implements ActionListener {
        public IntFieldListener(TextComp textComp, Mpeg4CodecControl obj, Method method) {
            this.textComp = textComp;
            this.method = method;
            this.obj = obj;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            Object newValue = null;

            try {
                // Any exception from reading the field or from the setter lands in the catch. In
                // that case the field keeps the text as typed, because setValue is not reached.
                int intValue = textComp.getIntValue();
                // invoke takes Object arguments; reflection unboxes this Integer to the int
                // parameter.
                Object args[] = {new Integer(intValue)};
                newValue = method.invoke(obj, args);
                // For example, with profile 3, typing 7 calls setProfile(7), which returns Integer
                // 3, so the field is reset to "3".
                if ( newValue.getClass().isAssignableFrom( Integer.class ) )
                    textComp.setValue(((Integer)newValue).toString());
            } catch(Exception e) {
                Trace.write(this, "error with method "+method+", "+e);
            }
        }

        TextComp textComp;
        Method method;
        Mpeg4CodecControl obj;
    }



    /**
     * Links one checkbox to one boolean setter, in the same way IntFieldListener links a field to
     * an int setter.
     */
    class BooleanItemListener implements ItemListener {
        public BooleanItemListener(Checkbox checkbox, Mpeg4CodecControl obj, Method method) {
            this.checkbox = checkbox;
            this.method = method;
            this.obj = obj;
        }

        public void itemStateChanged(ItemEvent itemEvent) {
            Object newValue = null;

            try {
                boolean booleanValue = checkbox.getState();          
                Object args[] = {new Boolean(booleanValue)};
                newValue = method.invoke(obj, args);
                // For example, with quarterPel false, ticking the box calls setQuarterPel(true),
                // which returns FALSE, so the box is unticked again. A programmatic setState does
                // not raise a new ItemEvent, so this does not loop.
                checkbox.setState(newValue.equals(Boolean.TRUE));
            } catch(Exception e) {
                Trace.write(this, "error with method "+method+", "+e);
            }
        }

        Checkbox checkbox;
        Method method;
        Mpeg4CodecControl obj;
    }

}
