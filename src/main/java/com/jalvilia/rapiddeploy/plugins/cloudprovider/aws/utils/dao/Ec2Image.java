package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao;

import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.services.ec2.model.Image;

/**
 * An AMI of the account, as the lines that the image list of a cloud provider shows.
 */
public class Ec2Image {

    private final List<String> imageData = new ArrayList<>();

    public Ec2Image(Image image) {
        imageData.add("Name: " + image.name());
        imageData.add("Description: " + image.description());
        imageData.add("State: " + image.stateAsString());
        imageData.add("Architecture: " + image.architectureAsString());
        imageData.add("Platform: " + image.platformDetails());
        imageData.add("Creation date: " + image.creationDate());
    }

    public List<String> getImageData() {
        return imageData;
    }
}
