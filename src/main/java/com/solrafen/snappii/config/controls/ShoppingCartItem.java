package com.solrafen.snappii.config.controls;

/**
 * Element type of the app's shopping cart (SnappiiApplication.getShoppingCart()). The code keeps and
 * clears the cart list but reads nothing from its items.
 */
public class ShoppingCartItem {
}
