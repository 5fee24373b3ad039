/*
 * Finds the sender type's position among TYPES once, in the constructor. Each getter then reads
 * that position from a string array resource. Every array must therefore list its texts in TYPES
 * order, with at least four entries, or the read goes out of bounds.
 */
package com.soltetro.soltetro;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sender screen texts for one sender type, given as its radio label (R.string.radio1..radio4).
 * An unknown label gets the radio1 texts.
 */
public class LabelsRepository {
    /** The sender type radio labels, in the order of MainActivity's type ids. */
    public static final int[] TYPES = {R.string.radio1, R.string.radio2, R.string.radio3, R.string.radio4};
    private final Resources res;
    private final String senderType;
    private int index = 0;

    public LabelsRepository(Context context, String senderType) {
        this.res = context.getResources();
        this.senderType = senderType;
        // The loop has no break, so with repeated labels the last match wins. For example, the
        // radio3 text gives index 2, the third entry of each array.
        for (int i = 0; i < TYPES.length; i++) {
            if (res.getString(TYPES[i]).equals(senderType)) {
                index = i;
            }
        }
    }

    /**
     * The resource is read again on every call and not cached.
     */
    private String text(int arrayId) {
        return res.getStringArray(arrayId)[index];
    }

    public String getSenderType() {
        return senderType;
    }

    public String getSenderNameLabel() {
        return text(R.array.sender_name_labels);
    }

    public String getSenderNamePlaceHolder() {
        return text(R.array.sender_name_placeholders);
    }

    public String getPackageDetailsLabel() {
        return text(R.array.package_details_labels);
    }

    public String getDetailsPlaceHolder() {
        return text(R.array.details_placeholders);
    }

    public String getPackageImageLabel() {
        return text(R.array.package_image_labels);
    }

    public String getNameValidationText() {
        return text(R.array.name_validation_texts);
    }

    public String getDetailsValidationText() {
        return text(R.array.details_validation_texts);
    }
}
