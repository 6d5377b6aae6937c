/*
 * Mutable holder for one card while it is shown or edited. It keeps the LoyaltyCard, its name,
 * number and description, an image type, and the file path and bitmap of the front, back and logo
 * images, plus an editing flag. Every method only stores or returns its field. Name, card number
 * and description have setters but no getters here.
 */
package com.mividex.loyaltycard.utils;

import android.graphics.Bitmap;

import com.mividex.core.api.model.LoyaltyCard;

public class LoyaltyCardModel {
    private LoyaltyCard card;
    private String name;
    private String cardNumber;
    private String description;
    private String imageType;
    /**
     * Each image's path and bitmap are separate fields. Setting a path loads no bitmap, and
     * setting a bitmap records no path.
     */
    private String frontImagePath;
    private String backImagePath;
    private String logoImagePath;
    private Bitmap frontImage;
    private Bitmap backImage;
    private Bitmap logoImage;
    private boolean editing;

    public LoyaltyCard getCard() {
        return card;
    }

    public void setCard(LoyaltyCard card) {
        this.card = card;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public String getFrontImagePath() {
        return frontImagePath;
    }

    public void setFrontImagePath(String frontImagePath) {
        this.frontImagePath = frontImagePath;
    }

    public String getBackImagePath() {
        return backImagePath;
    }

    public void setBackImagePath(String backImagePath) {
        this.backImagePath = backImagePath;
    }

    public String getLogoImagePath() {
        return logoImagePath;
    }

    public void setLogoImagePath(String logoImagePath) {
        this.logoImagePath = logoImagePath;
    }

    public Bitmap getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(Bitmap frontImage) {
        this.frontImage = frontImage;
    }

    public Bitmap getBackImage() {
        return backImage;
    }

    public void setBackImage(Bitmap backImage) {
        this.backImage = backImage;
    }

    public Bitmap getLogoImage() {
        return logoImage;
    }

    public void setLogoImage(Bitmap logoImage) {
        this.logoImage = logoImage;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }
}
