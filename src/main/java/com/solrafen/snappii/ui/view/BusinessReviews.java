package com.solrafen.snappii.ui.view;

import java.util.List;

/**
 * The reviews of a business as the backend's getReviews answers them: the total count, the
 * average rating and the reviews loaded.
 */
public class BusinessReviews {
    private int totalReviews;
    private double averageRating;
    private List<Review> reviews;

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }
}
