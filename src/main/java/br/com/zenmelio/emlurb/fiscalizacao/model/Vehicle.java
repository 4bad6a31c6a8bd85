package br.com.zenmelio.emlurb.fiscalizacao.model;

/**
 * A vehicle looked up by its plate, with the company that runs it and its status.
 */
public class Vehicle {
    private String plate;
    private String company;
    private String status;

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
