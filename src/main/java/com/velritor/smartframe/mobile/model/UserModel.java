/*
 * Bean for the logged-in user's profile, with a getter and setter for each field. clone gives a
 * shallow copy, which is enough here because every field is a primitive or an immutable String, so
 * editing one copy never changes the other.
 */
package com.velritor.smartframe.mobile.model;

/**
 * The logged-in user, as Users/Login and Users/getUserinfo send it. Kept in the preferences, not
 * in the database.
 */
public class UserModel implements Cloneable {
    private int id;
    /** md5 of the password; also the chat service password */
    private String password;
    private String tel;
    private String userName;
    /** 1 male, 2 female */
    private int userSex;
    private String birthday;
    /** ids of CityModel.AreaModel rows, 0 = none */
    private int province;
    private int city;
    private int area;
    private String address;
    private String profession;
    private String photo;

    /**
     * A field-by-field copy; the edit screen compares it with the original.
     */
    @Override
    public UserModel clone() {
        try {
            // Object.clone copies each field as it is, and the cast holds because super.clone
            // keeps the runtime class.
            return (UserModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable; wrapping in AssertionError keeps
            // the checked exception out of clone's signature, so callers need no try.
            throw new AssertionError(e);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserSex() {
        return userSex;
    }

    public void setUserSex(int userSex) {
        this.userSex = userSex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getProvince() {
        return province;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public int getCity() {
        return city;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
