/*
 * Holds decoder settings for a codec: two boolean options fixed at construction, and four picture
 * adjustments kept in the range 0 to 1 that can be changed. Frame, packet and timestamp queries
 * return zero or false, and setParameters and setExtraData refuse their input by returning false.
 * getControlComponent builds a panel once, with checkboxes for the two booleans and 0–100 sliders
 * for the four adjustments. Each control calls its setter by reflection and then shows what the
 * setter returned, so clamping and the fixed boolean values appear in the UI.
 */
package com.garmerel.media.control;

import com.garmerel.util.Trace;
import com.sun.media.ui.SliderComp;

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

public class CodecDecoderControl
implements DecoderControl {
    Codec codec;
    protected boolean errorResilience;
    protected boolean compatibility;
    /**
     * The setters keep these in 0 to 1, but the constructor does not clamp. A value outside that
     * range stays until a setter runs, and the slider then starts at that value times 100.
     */
    protected float brightness;
    protected float contrast;
    protected float saturation;
    protected float gamma;
    /**
     * Applied to the two checkboxes only. The sliders are built without a setEnabled call.
     */
    boolean controlsEnabled;
    Component controlComponent = null;

    /**
     * Copies each argument into its field as given, with no checks.
     */
    public CodecDecoderControl(Codec codec, boolean errorResilience, boolean compatibility, float brightness, float contrast, float saturation, float gamma, boolean controlsEnabled) {
        this.codec = codec;
        this.errorResilience = errorResilience;
        this.compatibility = compatibility;
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.gamma = gamma;
        this.controlsEnabled = controlsEnabled;
    }

    /**
     * Ignores the string and always reports that it was not accepted.
     */
    @Override
    public boolean setParameters(String parameters) {
        return false;
    }

    /**
     * Ignores the buffer, offset and length, and always returns false.
     */
    @Override
    public boolean setExtraData(byte[] extraData, int offset, int length) {
        return false;
    }

    /**
     * These counters are always 0. Nothing in this class counts sequences, frames or key frames,
     * or keeps a timestamp.
     */
    @Override
    public long getSequenceNumber() {
        return 0;
    }

    @Override
    public long getFrameNumber() {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public long getLastKeyFrameNumber() {
        return 0;
    }

    /**
     * Never reports a lost packet or picture.
     */
    @Override
    public boolean getLostPacket() {
        return false;
    }

    @Override
    public boolean getLostPicture() {
        return false;
    }

    /**
     * The argument is not stored. The value fixed at construction is returned, and
     * CheckboxListener shows that value.
     */
    @Override
    public boolean setErrorResilience(boolean newErrorResilience) {
        return this.errorResilience;
    }

    @Override
    public boolean getErrorResilience() {
        return this.errorResilience;
    }

    @Override
    public boolean setCompatibility(boolean newCompatibility) {
        return this.compatibility;
    }

    @Override
    public boolean getCompatibility() {
        return this.compatibility;
    }

    /**
     * Clamps to 0 to 1 before storing. For example, 1.3 becomes 1.0, -0.2 becomes 0.0, and 0.5 is
     * kept. NaN fails both comparisons and is stored unchanged.
     */
    @Override
    public float setBrightness(float newBrightness) {
        if (newBrightness < 0.0f) {
            newBrightness = 0.0f;
        }
        if (newBrightness > 1.0f) {
            newBrightness = 1.0f;
        }
        this.brightness = newBrightness;
        return this.brightness;
    }

    @Override
    public float getBrightness() {
        return this.brightness;
    }

    /**
     * Same clamp and return as setBrightness.
     */
    @Override
    public float setContrast(float newContrast) {
        if (newContrast < 0.0f) {
            newContrast = 0.0f;
        }
        if (newContrast > 1.0f) {
            newContrast = 1.0f;
        }
        this.contrast = newContrast;
        return this.contrast;
    }

    @Override
    public float getContrast() {
        return this.contrast;
    }

    /**
     * Same 0 to 1 clamp. The stored value is returned so a slider can show it.
     */
    @Override
    public float setSaturation(float newSaturation) {
        if (newSaturation < 0.0f) {
            newSaturation = 0.0f;
        }
        if (newSaturation > 1.0f) {
            newSaturation = 1.0f;
        }
        this.saturation = newSaturation;
        return this.saturation;
    }

    @Override
    public float getSaturation() {
        return this.saturation;
    }

    /**
     * Gamma uses the same 0 to 1 range as the other three adjustments.
     */
    @Override
    public float setGamma(float newGamma) {
        if (newGamma < 0.0f) {
            newGamma = 0.0f;
        }
        if (newGamma > 1.0f) {
            newGamma = 1.0f;
        }
        this.gamma = newGamma;
        return this.gamma;
    }

    @Override
    public float getGamma() {
        return this.gamma;
    }

    /**
     * Builds the panel lazily and caches it: two checkbox rows, then four slider rows. Any
     * exception is logged and leaves nothing cached, so the method returns null and the next call
     * retries.
     */
    public Component getControlComponent() {
        if (this.controlComponent == null) {
            try {
                // Boolean.TYPE and Float.TYPE are the primitive classes, so these lookups match
                // setX(boolean) and setX(float).
                Class[] booleanArgClass = new Class[1];
                booleanArgClass[0] = Boolean.TYPE;
                Class[] floatArgClass = new Class[1];
                floatArgClass[0] = Float.TYPE;
                GridBagLayout layout = new GridBagLayout();
                Panel panel = new Panel();
                panel.setLayout(layout);
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.anchor = GridBagConstraints.LINE_START;
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                Panel controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Error Resilience", Label.LEFT));
                boolean value = this.getErrorResilience();
                Checkbox checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setErrorResilience", booleanArgClass)));
                controlPanel.add(checker);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Compatibility", Label.LEFT));
                value = this.getCompatibility();
                checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setCompatibility", booleanArgClass)));
                controlPanel.add(checker);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Brightness", Label.LEFT));
                // The factor 100 maps the stored 0 to 1 range onto the slider's 0 to 100, so a
                // brightness of 0.4 starts the slider at 40.
                float scale = 100.0f;
                SliderComp slider = new SliderComp("", 0.0f, 100.0f, this.getBrightness() * scale);
                // The listener keeps the same scale so it can divide on the way in and multiply on
                // the way back.
                slider.setActionListener(new SliderListener(slider, scale, this, this.getClass().getMethod("setBrightness", floatArgClass)));
                controlPanel.add(slider);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Contrast", Label.LEFT));
                scale = 100.0f;
                slider = new SliderComp("", 0.0f, 100.0f, this.getContrast() * scale);
                slider.setActionListener(new SliderListener(slider, scale, this, this.getClass().getMethod("setContrast", floatArgClass)));
                controlPanel.add(slider);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Saturation", Label.LEFT));
                scale = 100.0f;
                slider = new SliderComp("", 0.0f, 100.0f, this.getSaturation() * scale);
                slider.setActionListener(new SliderListener(slider, scale, this, this.getClass().getMethod("setSaturation", floatArgClass)));
                controlPanel.add(slider);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Gamma", Label.LEFT));
                scale = 100.0f;
                slider = new SliderComp("", 0.0f, 100.0f, this.getGamma() * scale);
                slider.setActionListener(new SliderListener(slider, scale, this, this.getClass().getMethod("setGamma", floatArgClass)));
                controlPanel.add(slider);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                // Assigned only once all six rows exist.
                this.controlComponent = panel;
            }
            catch (Exception e) {
                // Logs the failure. controlComponent stays null, so the method returns null.
                Trace.write(this, "error, " + e);
            }
        }
        return this.controlComponent;
    }

    /**
     * Converts slider positions back to the 0 to 1 range and calls one float setter by reflection.
     */
    class SliderListener
    implements ActionListener {
        SliderComp slider;
        float scale;
        Method method;
        CodecDecoderControl owner;

        public SliderListener(SliderComp slider, float scale, CodecDecoderControl owner, Method method) {
            this.slider = slider;
            this.scale = scale;
            this.method = method;
            this.owner = owner;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            Object res = null;
            try {
                // Slider works in percent, the setters take 0..1
                // Divides by the scale. For example, a slider at 75 gives 0.75 to the setter.
                Float[] args = new Float[]{this.slider.getFloatValue() / this.scale};
                res = this.method.invoke(this.owner, (Object[])args);
                // Invoke boxes a float result as Float, which passes this check. The returned
                // value times scale is put back on the slider, so a clamped value makes the slider
                // jump to 0 or 100. Any other result leaves the slider where it is.
                if (res.getClass().isAssignableFrom(Float.class)) {
                    this.slider.setValue(((Float)res).floatValue() * this.scale);
                }
            }
            catch (Exception ee) {
                // On a reflection failure the slider keeps the user's position, and the stored
                // value is unchanged.
                Trace.write(this, "error with method " + this.method + ", " + ee);
            }
        }
    }

    /**
     * Binds a checkbox to one boolean setter on its owner, and after each click resets the box to
     * the value the setter returned.
     */
    class CheckboxListener
    implements ItemListener {
        Checkbox checkbox;
        Method method;
        CodecDecoderControl owner;

        public CheckboxListener(Checkbox checkbox, CodecDecoderControl owner, Method method) {
            this.checkbox = checkbox;
            this.method = method;
            this.owner = owner;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            Object res = null;
            try {
                boolean b = this.checkbox.getState();
                Boolean[] args = new Boolean[1];
                args[0] = b ? Boolean.TRUE : Boolean.FALSE;
                // Call the setter reflectively and show the value it actually kept
                res = this.method.invoke(this.owner, (Object[])args);
                // Both boolean setters here return the constructed value, so a click always snaps
                // the box back to its starting state.
                this.checkbox.setState(res.equals(Boolean.TRUE));
            }
            catch (Exception ee) {
                // Reflection failures are logged. The box then keeps the state the user clicked.
                Trace.write(this, "error with method " + this.method + ", " + ee);
            }
        }
    }

}
