/*
 * Reports a fixed set of coding options for the H263PControl interface and shows some of them in
 * an AWT panel. All option values come from the constructor. Each setter ignores its argument and
 * returns the stored flag, and each support query returns either true or that same flag.
 * getControlComponent builds a panel once, with one checkbox row for each of the eight options
 * whose support query always returns true. Each checkbox calls its setter by reflection through
 * CheckboxListener, then resets the box to whatever the setter returned, so the panel always shows
 * the constructed values.
 */
package com.garmerel.media.control;

import com.garmerel.util.Trace;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;

import javax.media.Codec;

public class H263PCodecControl
implements H263PControl {
    /**
     * Codec handed in at construction, stored as given.
     */
    Codec codec;
    /**
     * One flag per option. Only the constructor writes these, because no setter below assigns to
     * them.
     */
    protected boolean advancedPrediction;
    protected boolean arithmeticCoding;
    protected boolean errorCompensation;
    protected boolean pbFrames;
    protected boolean unrestrictedVector;
    /**
     * Integer values reported as given by getHRD_B and getBppMaxKb. There is no setter for either,
     * and no range check is applied to them.
     */
    protected int hrdB;
    protected int bppMaxKb;
    protected boolean advancedIntraCoding;
    protected boolean deblockingFilter;
    protected boolean improvedPBFrames;
    protected boolean unlimitedMotionVectors;
    protected boolean fullPictureFreeze;
    protected boolean partialPictureFreezeAndRelease;
    protected boolean resizingPartPicFreezeAndRelease;
    protected boolean fullPictureSnapshot;
    protected boolean partialPictureSnapshot;
    protected boolean videoSegmentTagging;
    protected boolean progressiveRefinement;
    protected boolean dynamicPictureResizingByFour;
    protected boolean dynamicPictureResizingSixteenthPel;
    protected boolean dynamicWarpingHalfPel;
    protected boolean dynamicWarpingSixteenthPel;
    protected boolean independentSegmentDecoding;
    protected boolean slicesInOrderNonRect;
    protected boolean slicesInOrderRect;
    protected boolean slicesNoOrderNonRect;
    protected boolean slicesNoOrderRect;
    protected boolean alternateInterVLC;
    protected boolean modifiedQuantization;
    protected boolean reducedResolutionUpdate;
    /**
     * Decides whether the generated checkboxes accept user input. When false, the panel only
     * displays the values.
     */
    boolean controlsEnabled;
    /**
     * Cache for the built panel. It is null until the first successful build, and stays null after
     * a build that failed.
     */
    Component controlComponent = null;

    /**
     * Copies every argument into the field of the same name, with no validation. Since the setters
     * never write, these are the values the object reports for its whole lifetime. Most parameters
     * share the type boolean and are matched by position only, so two swapped arguments compile
     * without complaint and report the wrong options.
     */
    public H263PCodecControl(Codec codec, boolean advancedPrediction, boolean arithmeticCoding, boolean errorCompensation, boolean pbFrames, boolean unrestrictedVector, int hrdB, int bppMaxKb, boolean advancedIntraCoding, boolean deblockingFilter, boolean improvedPBFrames, boolean unlimitedMotionVectors, boolean fullPictureFreeze, boolean partialPictureFreezeAndRelease, boolean resizingPartPicFreezeAndRelease, boolean fullPictureSnapshot, boolean partialPictureSnapshot, boolean videoSegmentTagging, boolean progressiveRefinement, boolean dynamicPictureResizingByFour, boolean dynamicPictureResizingSixteenthPel, boolean dynamicWarpingHalfPel, boolean dynamicWarpingSixteenthPel, boolean independentSegmentDecoding, boolean slicesInOrderNonRect, boolean slicesInOrderRect, boolean slicesNoOrderNonRect, boolean slicesNoOrderRect, boolean alternateInterVLC, boolean modifiedQuantization, boolean reducedResolutionUpdate, boolean controlsEnabled) {
        this.codec = codec;
        this.advancedPrediction = advancedPrediction;
        this.arithmeticCoding = arithmeticCoding;
        this.errorCompensation = errorCompensation;
        this.pbFrames = pbFrames;
        this.unrestrictedVector = unrestrictedVector;
        this.hrdB = hrdB;
        this.bppMaxKb = bppMaxKb;
        this.advancedIntraCoding = advancedIntraCoding;
        this.deblockingFilter = deblockingFilter;
        this.improvedPBFrames = improvedPBFrames;
        this.unlimitedMotionVectors = unlimitedMotionVectors;
        this.fullPictureFreeze = fullPictureFreeze;
        this.partialPictureFreezeAndRelease = partialPictureFreezeAndRelease;
        this.resizingPartPicFreezeAndRelease = resizingPartPicFreezeAndRelease;
        this.fullPictureSnapshot = fullPictureSnapshot;
        this.partialPictureSnapshot = partialPictureSnapshot;
        this.videoSegmentTagging = videoSegmentTagging;
        this.progressiveRefinement = progressiveRefinement;
        this.dynamicPictureResizingByFour = dynamicPictureResizingByFour;
        this.dynamicPictureResizingSixteenthPel = dynamicPictureResizingSixteenthPel;
        this.dynamicWarpingHalfPel = dynamicWarpingHalfPel;
        this.dynamicWarpingSixteenthPel = dynamicWarpingSixteenthPel;
        this.independentSegmentDecoding = independentSegmentDecoding;
        this.slicesInOrderNonRect = slicesInOrderNonRect;
        this.slicesInOrderRect = slicesInOrderRect;
        this.slicesNoOrderNonRect = slicesNoOrderNonRect;
        this.slicesNoOrderRect = slicesNoOrderRect;
        this.alternateInterVLC = alternateInterVLC;
        this.modifiedQuantization = modifiedQuantization;
        this.reducedResolutionUpdate = reducedResolutionUpdate;
        this.controlsEnabled = controlsEnabled;
    }

    /**
     * Constant true, whatever advancedPrediction holds, so support can be true while
     * getAdvancedPrediction returns false. The eight options answered with a constant true are
     * exactly the eight that get a checkbox row.
     */
    @Override
    public boolean isAdvancedPredictionSupported() {
        return true;
    }

    /**
     * The requested value is not stored. The caller gets back the flag fixed at construction, and
     * CheckboxListener uses that return to reset the box.
     */
    @Override
    public boolean setAdvancedPrediction(boolean newAdvancedPrediction) {
        return this.advancedPrediction;
    }

    @Override
    public boolean getAdvancedPrediction() {
        return this.advancedPrediction;
    }

    /**
     * Support follows the constructor flag. For options like this one, the support query and the
     * getter read the same field and always agree.
     */
    @Override
    public boolean isArithmeticCodingSupported() {
        return this.arithmeticCoding;
    }

    /**
     * Same pattern as every setter here: the argument is dropped and the current flag is returned.
     */
    @Override
    public boolean setArithmeticCoding(boolean newArithmeticCoding) {
        return this.arithmeticCoding;
    }

    @Override
    public boolean getArithmeticCoding() {
        return this.arithmeticCoding;
    }

    @Override
    public boolean isErrorCompensationSupported() {
        return this.errorCompensation;
    }

    @Override
    public boolean setErrorCompensation(boolean newErrorCompensation) {
        return this.errorCompensation;
    }

    @Override
    public boolean getErrorCompensation() {
        return this.errorCompensation;
    }

    @Override
    public boolean isPBFramesSupported() {
        return this.pbFrames;
    }

    @Override
    public boolean setPBFrames(boolean newPBFrames) {
        return this.pbFrames;
    }

    @Override
    public boolean getPBFrames() {
        return this.pbFrames;
    }

    @Override
    public boolean isUnrestrictedVectorSupported() {
        return true;
    }

    @Override
    public boolean setUnrestrictedVector(boolean newUnrestrictedVector) {
        return this.unrestrictedVector;
    }

    @Override
    public boolean getUnrestrictedVector() {
        return this.unrestrictedVector;
    }

    /**
     * Returned exactly as passed to the constructor.
     */
    @Override
    public int getHRD_B() {
        return this.hrdB;
    }

    @Override
    public int getBppMaxKb() {
        return this.bppMaxKb;
    }

    @Override
    public boolean isAdvancedIntraCodingSupported() {
        return true;
    }

    @Override
    public boolean setAdvancedIntraCoding(boolean newAdvancedIntraCoding) {
        return this.advancedIntraCoding;
    }

    @Override
    public boolean getAdvancedIntraCoding() {
        return this.advancedIntraCoding;
    }

    @Override
    public boolean isDeblockingFilterSupported() {
        return true;
    }

    @Override
    public boolean setDeblockingFilter(boolean newDeblockingFilter) {
        return this.deblockingFilter;
    }

    @Override
    public boolean getDeblockingFilter() {
        return this.deblockingFilter;
    }

    /**
     * Reads the stored flag, so the option counts as unsupported whenever it was constructed as
     * off.
     */
    @Override
    public boolean isImprovedPBFramesSupported() {
        return this.improvedPBFrames;
    }

    @Override
    public boolean setImprovedPBFrames(boolean newImprovedPBFrames) {
        return this.improvedPBFrames;
    }

    @Override
    public boolean getImprovedPBFrames() {
        return this.improvedPBFrames;
    }

    @Override
    public boolean isUnlimitedMotionVectorsSupported() {
        return true;
    }

    @Override
    public boolean setUnlimitedMotionVectors(boolean newUnlimitedMotionVectors) {
        return this.unlimitedMotionVectors;
    }

    @Override
    public boolean getUnlimitedMotionVectors() {
        return this.unlimitedMotionVectors;
    }

    /**
     * Like the other flag-backed support queries, this returns the same field as
     * getFullPictureFreeze.
     */
    @Override
    public boolean isFullPictureFreezeSupported() {
        return this.fullPictureFreeze;
    }

    @Override
    public boolean setFullPictureFreeze(boolean newFullPictureFreeze) {
        return this.fullPictureFreeze;
    }

    @Override
    public boolean getFullPictureFreeze() {
        return this.fullPictureFreeze;
    }

    @Override
    public boolean isPartialPictureFreezeAndReleaseSupported() {
        return this.partialPictureFreezeAndRelease;
    }

    @Override
    public boolean setPartialPictureFreezeAndRelease(boolean newPartialPictureFreezeAndRelease) {
        return this.partialPictureFreezeAndRelease;
    }

    @Override
    public boolean getPartialPictureFreezeAndRelease() {
        return this.partialPictureFreezeAndRelease;
    }

    @Override
    public boolean isResizingPartPicFreezeAndReleaseSupported() {
        return this.resizingPartPicFreezeAndRelease;
    }

    @Override
    public boolean setResizingPartPicFreezeAndRelease(boolean newResizingPartPicFreezeAndRelease) {
        return this.resizingPartPicFreezeAndRelease;
    }

    @Override
    public boolean getResizingPartPicFreezeAndRelease() {
        return this.resizingPartPicFreezeAndRelease;
    }

    @Override
    public boolean isFullPictureSnapshotSupported() {
        return this.fullPictureSnapshot;
    }

    @Override
    public boolean setFullPictureSnapshot(boolean newFullPictureSnapshot) {
        return this.fullPictureSnapshot;
    }

    @Override
    public boolean getFullPictureSnapshot() {
        return this.fullPictureSnapshot;
    }

    @Override
    public boolean isPartialPictureSnapshotSupported() {
        return this.partialPictureSnapshot;
    }

    @Override
    public boolean setPartialPictureSnapshot(boolean newPartialPictureSnapshot) {
        return this.partialPictureSnapshot;
    }

    @Override
    public boolean getPartialPictureSnapshot() {
        return this.partialPictureSnapshot;
    }

    @Override
    public boolean isVideoSegmentTaggingSupported() {
        return this.videoSegmentTagging;
    }

    @Override
    public boolean setVideoSegmentTagging(boolean newVideoSegmentTagging) {
        return this.videoSegmentTagging;
    }

    @Override
    public boolean getVideoSegmentTagging() {
        return this.videoSegmentTagging;
    }

    @Override
    public boolean isProgressiveRefinementSupported() {
        return this.progressiveRefinement;
    }

    @Override
    public boolean setProgressiveRefinement(boolean newProgressiveRefinement) {
        return this.progressiveRefinement;
    }

    @Override
    public boolean getProgressiveRefinement() {
        return this.progressiveRefinement;
    }

    /**
     * Support and current value share one field here too, so they cannot differ.
     */
    @Override
    public boolean isDynamicPictureResizingByFourSupported() {
        return this.dynamicPictureResizingByFour;
    }

    @Override
    public boolean setDynamicPictureResizingByFour(boolean newDynamicPictureResizingByFour) {
        return this.dynamicPictureResizingByFour;
    }

    @Override
    public boolean getDynamicPictureResizingByFour() {
        return this.dynamicPictureResizingByFour;
    }

    @Override
    public boolean isDynamicPictureResizingSixteenthPelSupported() {
        return this.dynamicPictureResizingSixteenthPel;
    }

    @Override
    public boolean setDynamicPictureResizingSixteenthPel(boolean newDynamicPictureResizingSixteenthPel) {
        return this.dynamicPictureResizingSixteenthPel;
    }

    @Override
    public boolean getDynamicPictureResizingSixteenthPel() {
        return this.dynamicPictureResizingSixteenthPel;
    }

    @Override
    public boolean isDynamicWarpingHalfPelSupported() {
        return this.dynamicWarpingHalfPel;
    }

    @Override
    public boolean setDynamicWarpingHalfPel(boolean newDynamicWarpingHalfPel) {
        return this.dynamicWarpingHalfPel;
    }

    @Override
    public boolean getDynamicWarpingHalfPel() {
        return this.dynamicWarpingHalfPel;
    }

    @Override
    public boolean isDynamicWarpingSixteenthPelSupported() {
        return this.dynamicWarpingSixteenthPel;
    }

    @Override
    public boolean setDynamicWarpingSixteenthPel(boolean newDynamicWarpingSixteenthPel) {
        return this.dynamicWarpingSixteenthPel;
    }

    @Override
    public boolean getDynamicWarpingSixteenthPel() {
        return this.dynamicWarpingSixteenthPel;
    }

    @Override
    public boolean isIndependentSegmentDecodingSupported() {
        return this.independentSegmentDecoding;
    }

    @Override
    public boolean setIndependentSegmentDecoding(boolean newIndependentSegmentDecoding) {
        return this.independentSegmentDecoding;
    }

    @Override
    public boolean getIndependentSegmentDecoding() {
        return this.independentSegmentDecoding;
    }

    /**
     * Constant true even when slicesInOrderNonRect is false. This is one of the eight options that
     * get a checkbox row.
     */
    @Override
    public boolean isSlicesInOrder_NonRectSupported() {
        return true;
    }

    @Override
    public boolean setSlicesInOrder_NonRect(boolean newSlicesInOrder_NonRect) {
        return this.slicesInOrderNonRect;
    }

    @Override
    public boolean getSlicesInOrder_NonRect() {
        return this.slicesInOrderNonRect;
    }

    /**
     * Follows the stored flag, unlike the non-rect variant above, which always reports support.
     */
    @Override
    public boolean isSlicesInOrder_RectSupported() {
        return this.slicesInOrderRect;
    }

    @Override
    public boolean setSlicesInOrder_Rect(boolean newSlicesInOrder_Rect) {
        return this.slicesInOrderRect;
    }

    @Override
    public boolean getSlicesInOrder_Rect() {
        return this.slicesInOrderRect;
    }

    @Override
    public boolean isSlicesNoOrder_NonRectSupported() {
        return this.slicesNoOrderNonRect;
    }

    @Override
    public boolean setSlicesNoOrder_NonRect(boolean newSlicesNoOrder_NonRect) {
        return this.slicesNoOrderNonRect;
    }

    @Override
    public boolean getSlicesNoOrder_NonRect() {
        return this.slicesNoOrderNonRect;
    }

    @Override
    public boolean isSlicesNoOrder_RectSupported() {
        return this.slicesNoOrderRect;
    }

    @Override
    public boolean setSlicesNoOrder_Rect(boolean newSlicesNoOrder_Rect) {
        return this.slicesNoOrderRect;
    }

    @Override
    public boolean getSlicesNoOrder_Rect() {
        return this.slicesNoOrderRect;
    }

    @Override
    public boolean isAlternateInterVLCSupported() {
        return true;
    }

    @Override
    public boolean setAlternateInterVLC(boolean newAlternateInterVLC) {
        return this.alternateInterVLC;
    }

    @Override
    public boolean getAlternateInterVLC() {
        return this.alternateInterVLC;
    }

    @Override
    public boolean isModifiedQuantizationSupported() {
        return true;
    }

    @Override
    public boolean setModifiedQuantization(boolean newModifiedQuantization) {
        return this.modifiedQuantization;
    }

    @Override
    public boolean getModifiedQuantization() {
        return this.modifiedQuantization;
    }

    /**
     * The last flag-backed support query, reading the same field its getter returns.
     */
    @Override
    public boolean isReducedResolutionUpdateSupported() {
        return this.reducedResolutionUpdate;
    }

    @Override
    public boolean setReducedResolutionUpdate(boolean newReducedResolutionUpdate) {
        return this.reducedResolutionUpdate;
    }

    @Override
    public boolean getReducedResolutionUpdate() {
        return this.reducedResolutionUpdate;
    }

    /**
     * Lazily builds and caches the panel. For each of the eight rows it adds a left-aligned label
     * and an unlabelled checkbox preset from the getter. The box is enabled according to
     * controlsEnabled and bound to the matching setter by reflection. Later calls return the
     * cached panel. If any step throws, the method returns null and the next call starts again.
     */
    public Component getControlComponent() {
        Class[] argClass;
        if (this.controlComponent == null) {
            try {
                // Uses primitive boolean.class so getMethod matches the setX(boolean) signatures.
                // Boolean.class would match nothing and throw NoSuchMethodException.
                argClass = new Class[]{boolean.class};
                GridBagLayout layout = new GridBagLayout();
                // The outer panel stacks one row panel per option.
                Panel panel = new Panel();
                panel.setLayout(layout);
                GridBagConstraints constraints = new GridBagConstraints();
                // Each row starts at the leading edge and ends its own grid row, so the rows stack
                // one per line. One constraints object serves every row because
                // GridBagLayout.setConstraints keeps its own copy.
                constraints.anchor = GridBagConstraints.LINE_START;
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                Panel controlPanel = new Panel();
                // A 5-pixel gap between label and box and no vertical gap.
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Advanced Prediction", Label.LEFT));
                boolean value = this.getAdvancedPrediction();
                // No label text and no CheckboxGroup, so this is an independent box rather than a
                // radio button. Its initial state comes from the getter.
                Checkbox checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                // Looks the setter up on the runtime class. A misspelled name throws
                // NoSuchMethodException and aborts the whole build, which the catch below handles.
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setAdvancedPrediction", argClass)));
                controlPanel.add(checker);
                // Marks the row for layout before it joins the outer panel.
                controlPanel.invalidate();
                // Registers this row's constraints with the layout before the row is added.
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Unrestricted Vector", Label.LEFT));
                value = this.getUnrestrictedVector();
                checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setUnrestrictedVector", argClass)));
                controlPanel.add(checker);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Advanced Intra Coding", Label.LEFT));
                value = this.getAdvancedIntraCoding();
                checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setAdvancedIntraCoding", argClass)));
                controlPanel.add(checker);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Deblocking Filter", Label.LEFT));
                value = this.getDeblockingFilter();
                checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setDeblockingFilter", argClass)));
                controlPanel.add(checker);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Unlimited Motion Vectors", Label.LEFT));
                value = this.getUnlimitedMotionVectors();
                checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setUnlimitedMotionVectors", argClass)));
                controlPanel.add(checker);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Slices In Order Non Rect", Label.LEFT));
                // The label says Non Rect, and the getter and setter read and write the
                // slicesInOrderNonRect flag.
                value = this.getSlicesInOrder_NonRect();
                checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setSlicesInOrder_NonRect", argClass)));
                controlPanel.add(checker);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Alternate Inter VLC", Label.LEFT));
                value = this.getAlternateInterVLC();
                checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setAlternateInterVLC", argClass)));
                controlPanel.add(checker);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                controlPanel = new Panel();
                controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                controlPanel.add(new Label("Modified Quantization", Label.LEFT));
                value = this.getModifiedQuantization();
                checker = new Checkbox(null, null, value);
                checker.setEnabled(this.controlsEnabled);
                checker.addItemListener(new CheckboxListener(checker, this, this.getClass().getMethod("setModifiedQuantization", argClass)));
                controlPanel.add(checker);
                controlPanel.invalidate();
                layout.setConstraints(controlPanel, constraints);
                panel.add(controlPanel);
                // Cached only after every row has been built, so a partly built panel is never
                // returned.
                this.controlComponent = panel;
            }
            catch (Exception e) {
                // Logs the failure through Trace. controlComponent stays null, so this call
                // returns null and the next one rebuilds everything.
                Trace.write(this, "error, " + e);
            }
        }
        // Returns the same instance each time. An AWT component has one parent, so adding it to a
        // second container moves it there.
        return this.controlComponent;
    }

    /**
     * Binds one checkbox to one setter Method on its owner. It keeps its own owner reference
     * rather than relying on the enclosing instance.
     */
    class CheckboxListener
    implements ItemListener {
        Checkbox checkbox;
        Method method;
        H263PCodecControl owner;

        public CheckboxListener(Checkbox checkbox, H263PCodecControl owner, Method method) {
            this.checkbox = checkbox;
            this.method = method;
            this.owner = owner;
        }

        /**
         * Sends the box's new state to the setter, then shows the setter's answer. For example, if
         * the flag is false and the user ticks the box, the setter receives TRUE, returns false,
         * and the box is unticked again.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            Object res = null;
            try {
                boolean b = this.checkbox.getState();
                Boolean[] args = new Boolean[1];
                // Builds the argument array. Invoke unboxes it into the setter's boolean
                // parameter, and the cast to Object[] makes invoke take the array as the argument
                // list rather than as one argument.
                args[0] = b ? Boolean.TRUE : Boolean.FALSE;
                // Call the setter reflectively and show the value it actually kept
                res = this.method.invoke(this.owner, (Object[])args);
                // Invoke boxes the setter's boolean result as a Boolean, which equals TRUE only
                // for true. A programmatic setState does not fire another ItemEvent, so this
                // cannot loop.
                this.checkbox.setState(res.equals(Boolean.TRUE));
            }
            catch (Exception ee) {
                // Reflection failures are logged. The box then keeps the state the user clicked,
                // even though no setter ran.
                Trace.write(this, "error with method " + this.method + ", " + ee);
            }
        }
    }

}
