/*
 * Holds one option of an input screen: an id, display text, a next-screen id, an image resource
 * and a string stored under the name sRandom. It is Serializable together with its
 * MultimediaResource image.
 */
package com.org.qustodian.model.beans;

import java.io.Serializable;

/**
 *
 * This class contains the different options in an input screen. This class contains the option's properties
 *
 */
public class Option implements Serializable{
    private static final long serialVersionUID = 1L;

    private int optionId;
    private String text;
    private int nextScreenId;
    private MultimediaResource image;
    private String sRandom;

    /**
     * Ids start at -1 and strings as empty, and a fresh MultimediaResource is created so that
     * getImage() and toString() work before any setter runs.
     */
    public Option(){
        this.optionId = -1;
        this.text = "";
        this.nextScreenId = -1;
        this.image = new MultimediaResource();
        this.sRandom = "";
    }

    public int getOptionId() {
        return optionId;
    }
    public void setOptionId(int optId) {
        this.optionId = optId;
    }
    public String getText() {
        return text;
    }
    public void setText(String txt) {
        this.text = txt;
    }
    public int getNextScreenId() {
        return nextScreenId;
    }
    public void setNextScreenId(int nextScrId) {
        this.nextScreenId = nextScrId;
    }
    public MultimediaResource getImage() {
        return image;
    }
    public void setImage(MultimediaResource img) {
        this.image = img;
    }
    public String getRandom(){
        return sRandom;
    }
    public void setRandom(String rand){
        this.sRandom = rand;
    }

    /**
     * Prints only the image's URL from the nested resource; after setImage(null) this throws
     * NullPointerException.
     */
    public String toString(){
    	return "-----------------------------------------------------\nOptionId: " + optionId + "\nText: " + text + "\nNextSceenId: " + nextScreenId + "\nImage: " + image.getUrl() + "\n-----------------------------------------------------";
    }
}
