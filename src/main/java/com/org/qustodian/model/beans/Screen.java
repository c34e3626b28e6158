/*
 * Describes one screen of a message: its id, type, neighbouring screen ids, URL and text, an
 * Action, sound, image and video resources, and an InputScreen with options. The constructor
 * creates every child object, so toString can read nested values without null checks unless a
 * setter later stores null. Screen and all its nested types are Serializable. However,
 * MultimediaResource marks its Bitmap transient, so after deserialization each resource's
 * getBitmap() returns null.
 */
package com.org.qustodian.model.beans;

import java.io.Serializable;

/**
 *
 * This class contains the different screens of the application.
 * This class contains the screen's properties
 *
 */
public class Screen implements Serializable{
    private static final long serialVersionUID = 1L;

    private int _screenId;
    private int _type;
    private int _lastScreen;
    private int _nextScreen;
    private String _url;
    /**
     * The action, sound, image, input screen and video are held by reference, and the getters
     * return the stored objects, so callers edit them in place.
     */
    private Action _action;
    private MultimediaResource _sound;
    private String _text;
    private MultimediaResource _image;
    private InputScreen _inputScreen;
    private MultimediaResource _video;

    /**
     * The id, type and both neighbour screen ids default to -1, so -1 means the setter was never
     * called, unless a caller set -1 itself.
     */
    public Screen(){
        this._screenId = -1;
        this._type = -1;
        this._lastScreen = -1;
        this._nextScreen = -1;
        this._url = "";
        this._action = new Action();
        this._sound = new MultimediaResource();
        this._text = "";
        this._image = new MultimediaResource();
        this._inputScreen = new InputScreen();
        this._video = new MultimediaResource();
    }

    public int getScreenId() {
        return _screenId;
    }

    public void setScreenId(int screenId) {
        this._screenId = screenId;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        this._type = type;
    }

    public int getLastScreen() {
        return _lastScreen;
    }

    public void setLastScreen(int lastScreen) {
        this._lastScreen = lastScreen;
    }

    public int getNextScreen() {
        return _nextScreen;
    }

    public void setNextScreen(int nextScreen) {
        this._nextScreen = nextScreen;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        this._url = url;
    }

    public Action getAction() {
        return _action;
    }

    public void setAction(Action action) {
        this._action = action;
    }

    public MultimediaResource getSound() {
        return _sound;
    }

    public void setSound(MultimediaResource sound) {
        this._sound = sound;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        this._text = text;
    }

    public MultimediaResource getImage() {
        return _image;
    }

    public void setImage(MultimediaResource image) {
        this._image = image;
    }

    public InputScreen getInputScreen() {
        return _inputScreen;
    }

    public void setInputScreen(InputScreen is) {
        this._inputScreen = is;
    }

    public MultimediaResource getVideo() {
        return _video;
    }

    public void setVideo(MultimediaResource video) {
        this._video = video;
    }

    /**
     * Summarizes the nested objects instead of printing them whole: the action id, the sound,
     * image and video URLs, the input id and type, and the option count.
     */
    public String toString(){
    	return "*****************************************************\n" +
    			"_screenId: " + _screenId +
    			"\n_type: " + _type  +
    			"\n_lastScreen: " + _lastScreen +
    			"\n_nextScreen: " + _nextScreen +
    			"\n_url: " + _url  +
    			"\n_action: " + _action.getActionId()  +
    			"\n_soundId: " + _sound.getUrl()  +
    			"\n_text: " + _text  +
    			"\n_image: " + _image.getUrl() +
    			"\n_inputId: " + _inputScreen.getInputId() +
    			"\n_inputType: " + _inputScreen.getInputType() +
    			"\n_options: " + _inputScreen.getOptions().size() +
    			"\n_video: " + _video.getUrl() +
    			"\n*****************************************************";
    }
}
