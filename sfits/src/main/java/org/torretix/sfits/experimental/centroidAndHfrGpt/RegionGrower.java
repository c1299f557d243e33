/*
 * Grows a star region from a seed pixel by a breadth-first fill over 8-connected neighbours that
 * lie above the grow threshold. Every pixel taken is flagged in visited, so it joins one region
 * only and is not tried again as a seed.
 */
package org.torretix.sfits.experimental.centroidAndHfrGpt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class RegionGrower {

    /**
     * @return the region's pixels as {x, y}, the seed first
     */
    static List<int[]> grow(double[][] img, int seedX, int seedY, double threshold, boolean[][] visited) {
        int h = img.length;
        int w = img[0].length;
        List<int[]> region = new ArrayList<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        visited[seedY][seedX] = true;
        queue.add(new int[] { seedX, seedY });
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            region.add(p);
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = p[0] + dx;
                    int ny = p[1] + dy;
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h || visited[ny][nx])
                        continue;
                    if (img[ny][nx] > threshold) {
                        visited[ny][nx] = true;
                        queue.add(new int[] { nx, ny });
                    }
                }
            }
        }
        return region;
    }
}
