/*
 * Holds one user's account and profile fields and flattens them into a Parcel so they can be
 * passed between screens. writeToParcel and the Parcel constructor must handle the fields in
 * exactly the same order, because a Parcel stores values by position with no names. The nested
 * city is written as a presence byte followed by its four fields, because CityDTO does not
 * implement Parcelable.
 */
package com.galveto.yellow.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user's account and profile. It travels between screens as a Parcelable. The
 * profile text is set with setAbout and read with getDescription.
 */
public class UserDTO implements Parcelable {

    /**
     * Within this class, only the Parcel constructor assigns id and facebookId.
     */
    private String id;
    private String facebookId;
    private String email;
    private String firstName;
    private String lastName;
    private String userName;
    private String phone;
    private String gender;
    private String description;
    private CityDTO city;
    private String encryptedPassword;
    private String regid;
    private String usersCurrentLat;
    private String usersCurrentLon;
    private String appVersion;

    public UserDTO() {
    }

    /**
     * Reads in writeToParcel's order, so a new field has to be added at the same place in both
     * methods.
     */
    protected UserDTO(Parcel in) {
        id = in.readString();
        facebookId = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        userName = in.readString();
        phone = in.readString();
        gender = in.readString();
        description = in.readString();
        // A byte of 1 means a city follows; 0 leaves city null.
        if (in.readByte() == 1) {
            // Java evaluates arguments from left to right, so the reads run as id, name, latitude,
            // longitude, matching the order of the writes.
            city = new CityDTO(in.readString(), in.readString(), in.readDouble(), in.readDouble());
        }
        encryptedPassword = in.readString();
        regid = in.readString();
        usersCurrentLat = in.readString();
        usersCurrentLon = in.readString();
        appVersion = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDescription() {
        return description;
    }

    public void setAbout(String about) {
        this.description = about;
    }

    public CityDTO getCity() {
        return city;
    }

    public void setCity(CityDTO city) {
        this.city = city;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public String getRegid() {
        return regid;
    }

    public void setRegid(String regid) {
        this.regid = regid;
    }

    public String getUsersCurrentLat() {
        return usersCurrentLat;
    }

    public void setUsersCurrentLat(String usersCurrentLat) {
        this.usersCurrentLat = usersCurrentLat;
    }

    public String getUsersCurrentLon() {
        return usersCurrentLon;
    }

    public void setUsersCurrentLon(String usersCurrentLon) {
        this.usersCurrentLon = usersCurrentLon;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(facebookId);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(userName);
        dest.writeString(phone);
        dest.writeString(gender);
        dest.writeString(description);
        // This presence marker lets a null city survive the round trip; the reader checks it
        // before reading any city field.
        dest.writeByte((byte) (city == null ? 0 : 1));
        if (city != null) {
            dest.writeString(city.getId());
            dest.writeString(city.getName());
            dest.writeDouble(city.getLatitude());
            dest.writeDouble(city.getLongitude());
        }
        dest.writeString(encryptedPassword);
        dest.writeString(regid);
        dest.writeString(usersCurrentLat);
        dest.writeString(usersCurrentLon);
        dest.writeString(appVersion);
    }

    /**
     * Android finds this field by its name when it rebuilds UserDTO objects from a Parcel.
     */
    public static final Creator<UserDTO> CREATOR = new Creator<UserDTO>() {
        @Override
        public UserDTO createFromParcel(Parcel in) {
            return new UserDTO(in);
        }

        @Override
        public UserDTO[] newArray(int size) {
            // Gives Parcel typed arrays for its array reads; every slot starts as null.
            return new UserDTO[size];
        }
    };
}
