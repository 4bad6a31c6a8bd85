/*
 * Holds the logged-in inspector's details taken from the login answer; of its fields, only the
 * token has a getter here, the others can only be set.
 */
package br.com.zenmelio.emlurb.fiscalizacao.model;

/**
 * The logged-in inspector, as the server's login answer describes it.
 */
public class User {
    private String name;
    private String email;
    private String profile;
    private String accessType;
    private String companyName;
    /**
     * Session token; it is the one value this class hands back out.
     */
    private String token;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
