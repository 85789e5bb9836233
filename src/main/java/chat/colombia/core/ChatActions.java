/*
 * Callbacks through which account screens reach their host for login, profile, photo, password and
 * status changes, which the host carries out.
 */
package chat.colombia.core;

import chat.colombia.message.AccountSettings;

/**
 * What the account fragments ask of the activity that hosts them (CuentaActivity).
 */
public interface ChatActions {
    void login(String nick, String pass);

    void createProfile(AccountSettings profile);

    void saveProfile(AccountSettings profile);

    void uploadPhoto(String path);

    void choosePhoto();

    void confirmDeletePhoto();

    void showAccountMenu();

    void showPhotoFragment();

    void changePassword(String pass1, String pass2);

    void changeStatus(boolean usuario);
}
