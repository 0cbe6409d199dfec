/*
 * Holds one family member: patientId as the key, plus name, image name, relation, height and
 * ID-card number as strings. PersonalInfoActivity reads the same kind of row from the
 * familyMembers table, where the name column is realName.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 家庭成员，对应本地表familyMembers的一行。
 */
public class FamilyMemberModel {
    private long patientId;
    private String name;
    private String imageName;
    private String relation;
    private String height;
    private String idcard;

    public long getPatientId() {
        return patientId;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * The accessor pair uses a lower-case i, unlike the other getters and setters.
     */
    public String getidcard() {
        return idcard;
    }

    public void setidcard(String idcard) {
        this.idcard = idcard;
    }
}
