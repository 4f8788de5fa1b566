/*
 * Helpers for binary skeleton images held in band 0 of a BufferedImage, where any nonzero sample
 * is a skeleton pixel. The CountNeighbor overloads count set neighbours in 4- or 8-connectivity
 * and are used by the two other routines. ExtractFinalBranches finds end pixels and walks from
 * each one along the skeleton to a junction, drawing the walked pixels into a new binary image.
 * CleanBranchesSpecial labels the components of such a branch image and erases those that are
 * short compared with a map value near their end pixel.
 */
package characterization.shapes.skeletons;

import arrays.ArrayOperations;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.cclh.UnionFindCcl;

/**
 * Tools related to skeletons
 * 
 */

public class SkeletonTools
{
  /**
   * Counts the four side neighbours, plus the four diagonals when eightconnex is true, so the
   * result is 0..4 or 0..8 and the centre is never counted; no bounds are checked, so x and y must
   * be at least one pixel inside the raster.
   */
  public static int CountNeighbor(BufferedImage skel
      , int x, int y, boolean eightconnex) {
    int nb = 0;
    if (0 != skel.getRaster().getSample(x + 1, y, 0)) {
      nb++;  // Right
    }
    if (0 != skel.getRaster().getSample(x - 1, y, 0)) {
      nb++;  // Left
    }
    if (0 != skel.getRaster().getSample(x, y + 1, 0)) {
      nb++;  // top
    }
    if (0 != skel.getRaster().getSample(x, y - 1, 0)) {
      nb++;  // bottom
    }
    if (eightconnex) {
      if (0 != skel.getRaster().getSample(x + 1, y + 1, 0)) {
        nb++;  // top-Right
      }
      if (0 != skel.getRaster().getSample(x + 1, y - 1, 0)) {
        nb++;  // Bottom-Right
      }
      if (0 != skel.getRaster().getSample(x - 1, y + 1, 0)) {
        nb++;  // top-Left
      }
      if (0 != skel.getRaster().getSample(x - 1, y - 1, 0)) {
        nb++;  // Bottom-Left
      }
    }
    return nb;
  }// Count Neighbor_8

  /**
   * Same count, but a neighbour flagged in forbiden (indexed [y][x] like the image) is ignored;
   * ExtractFinalBranches uses this to count only pixels its walk has not visited yet.
   */
  public static int CountNeighbor(BufferedImage skel
      , boolean forbiden[][]
      , int x, int y, boolean eightconnex) {
    int nb = 0;
    if (0 != skel.getRaster().getSample(x + 1, y, 0) && !forbiden[y][x + 1]) {
      nb++;  // Right
    }
    if (0 != skel.getRaster().getSample(x - 1, y, 0) && !forbiden[y][x - 1]) {
      nb++;  // Left
    }
    if (0 != skel.getRaster().getSample(x, y + 1, 0) && !forbiden[y + 1][x]) {
      nb++;  // top
    }
    if (0 != skel.getRaster().getSample(x, y - 1, 0) && !forbiden[y - 1][x]) {
      nb++;  // bottom
    }
    if (eightconnex) {
      if (0 != skel.getRaster().getSample(x + 1, y + 1, 0) && !forbiden[y + 1][x + 1]) {
        nb++;  // top-Right
      }
      if (0 != skel.getRaster().getSample(x + 1, y - 1, 0) && !forbiden[y - 1][x + 1]) {
        nb++;  // Bottom-Right
      }
      if (0 != skel.getRaster().getSample(x - 1, y + 1, 0) && !forbiden[y + 1][x - 1]) {
        nb++;  // top-Left
      }
      if (0 != skel.getRaster().getSample(x - 1, y - 1, 0) && !forbiden[y - 1][x - 1]) {
        nb++;  // Bottom-Left
      }
    }
    return nb;
  }// CountNeighbor

  /**
   * Array form indexed skel[y][x], with the same one-pixel margin needed.
   */
  public static int CountNeighbor(int[][] skel, int x, int y, boolean eightconnex) {
    int nb = 0;
    if (0 != skel[y][x + 1]) {
      nb++;  // Right
    }
    if (0 != skel[y][x - 1]) {
      nb++;  // Left
    }
    if (0 != skel[y + 1][x]) {
      nb++;  // top
    }
    if (0 != skel[y - 1][x]) {
      nb++;  // bottom
    }
    if (eightconnex) {
      if (0 != skel[y + 1][x + 1]) {
        nb++;  // top-Right
      }
      if (0 != skel[y - 1][x + 1]) {
        nb++;  // Bottom-Right
      }
      if (0 != skel[y + 1][x - 1]) {
        nb++;  // top-Left
      }
      if (0 != skel[y - 1][x - 1]) {
        nb++;  // Bottom-Left
      }
    }
    return nb;
  }// CountNeighbor

  public static BufferedImage ExtractFinalBranches(BufferedImage skel) {
    final int width = skel.getWidth();
    final int height = skel.getHeight();
    List<Coordinates> list = new Vector<>(113);
    int nb;
    Coordinates c = null;
    // -----------------------------
    // Etape 1: looking for termination in the Skeleton
    // -----------------------------
    for (int y = 1; y < height - 1; y++) {
      for (int x = 1; x < width - 1; x++) {
        if (0 != skel.getRaster().getSample(x, y, 0)) {
          nb = CountNeighbor(skel, x, y, true);
          // A pixel with exactly one 8-neighbour is taken as the start of a walk.
          if (nb == 1) {
            list.add(new Coordinates(x, y));
          }
        }
      }
    }
    int i, j;
    int x, y;
    boolean ok;
    final BufferedImage result =
        new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
    // Forbidden pixels to avoid cycling
    boolean forbiden[][] = new boolean[height][width];
    // Visited marks are cleared for every end pixel, so each walk is independent and walks from
    // different ends may cover the same pixels.
    for (int l = 0; l < list.size(); l++) {
      ArrayOperations.Fill(forbiden, false);
      c = list.get(l);
      x = c.X;
      y = c.Y;
      result.getRaster().setSample(x, y, 0, 1);
      forbiden[y][x] = true;
      // Each round steps to the first unvisited set pixel of the 3x3 window in row order, and the
      // walk goes on only while that pixel has exactly one unvisited neighbour; the pixel where it
      // stops is not written. Example: end E, then P1, P2, then a junction J with two other arms:
      // P1 and P2 each have one unvisited neighbour and are written, J has two and ends the walk.
      do {
        ok = true;
        nb = 0;
        for (i = -1; i <= 1; i++) {
          // The ok test stops the column scan after a step; the row loop keeps going but its inner
          // loop exits at once, so at most one step is taken per round.
          for (j = -1; j <= 1 && ok; j++) {
            if (0 != skel.getRaster().getSample(x + j, y + i, 0)
                && !forbiden[y + i][x + j]) {
              x += j;
              y += i;
              forbiden[y][x] = true;
              nb = CountNeighbor(skel, forbiden, x, y, true);
              ok = false;
            }
          }
        }
        if (!ok) {
          if (nb == 1) {
            result.getRaster().setSample(x, y, 0, 1);
          } else {
            ok = true;
          }
        }
      } while (!ok);
    }
    return result;
  }

  /**
   * Zeroes the pixel and recurses into every set 8-neighbour, so the whole 8-connected component
   * holding (x, y) is erased; zeroing first keeps a pixel from being visited twice.
   */
  private static void DeleteBranch(BufferedImage branches, int x, int y) {
    // Mise a zero
    branches.getRaster().setSample(x, y, 0, 0);
    // analyse voisins
    for (int i = -1; i <= 1; i++) {
      for (int j = -1; j <= 1; j++) {
        if (0 != branches.getRaster().getSample(x + j, y + i, 0)) {
          DeleteBranch(branches, x + j, y + i);
        }
      }
    }
  }// DeleteBranch

  public static void CleanBranchesSpecial(BufferedImage branches
      , double map[][], double coef) {
    UnionFindCcl ccl = new UnionFindCcl();
    ccl.Label(branches, 0, true);
    int s[] = ccl.Sizes();
    int label[] = ccl.Labels1D();
    int width = branches.getWidth();
    int height = branches.getHeight();
    for (int y = 1; y < height - 1; y++) {
      for (int x = 1; x < width - 1; x++) {
        if (0 != branches.getRaster().getSample(x, y, 0)) {
          if (CountNeighbor(branches, x, y, true) == 1) {
            double max = 0;
            for (int i = -1; i <= 1; i++) {
              for (int j = -1; j <= 1; j++) {
                if (max < map[y + i][x + j]) {
                  max = map[y + i][x + j];
                }
              }
            }
            // Labels and sizes are computed once before any deletion. A component goes when its
            // size is below coef times the largest map value in the 3x3 window plus 0.5: with coef
            // 2 and a maximum of 3.2 the bound is 6.9, so 6 pixels are deleted and 7 kept.
            if (s[label[y * width + x]] < (coef * max) + 0.5) {
              DeleteBranch(branches, x, y);
            }
          }
        }
      }
    }
  }// CleanBranchesSpecial
}// class
