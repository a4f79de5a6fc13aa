package android.support.v4.view;

/**
 * Stand-in for the support library's NestedScrollingChild: it marks a view that takes part in
 * nested scrolling. The framework View holds the methods (API 21).
 */
public interface NestedScrollingChild {
}
