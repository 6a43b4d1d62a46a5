#!/usr/bin/env python3
"""Writes src/main/resources/pattern, the 100 figures of pattern mode (mode 9).  Run: python3 tools/genpatterns.py

Figure k (stage k+1) is 10 big-endian shorts, one per row from the top; bit c of a row is column c.
Every figure is mirror-symmetric about the board's vertical centre line, so its cell count is even,
and each has at least 8 cells.  Figures are ordered by cell count, so later stages hold more tiles."""
import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'pattern')


def shapes():
    # Each shape is a test on the cell centre (x, y), measured from the board centre (-4.5..4.5).
    for a in range(1, 5):
        for b in range(1, 5):
            yield lambda x, y, a=a, b=b: abs(x) < a and abs(y) < b + .5            # block
            yield lambda x, y, a=a, b=b: (abs(x) < a or abs(y) < b) and abs(x) < 4 and abs(y) < 4  # cross
    for d in range(2, 9):
        yield lambda x, y, d=d: abs(x) + abs(y) <= d                                # diamond
        yield lambda x, y, d=d: d - 2 <= abs(x) + abs(y) <= d                       # diamond ring
    for r in range(2, 7):
        yield lambda x, y, r=r: x * x + y * y <= r * r                              # disc
        yield lambda x, y, r=r: (r - 1.5) ** 2 <= x * x + y * y <= r * r            # ring
    for t in range(1, 4):
        yield lambda x, y, t=t: abs(abs(x) - abs(y)) < t                            # X
        yield lambda x, y, t=t: abs(x) >= 4.5 - t or abs(y) >= 4.5 - t             # frame
        yield lambda x, y, t=t: abs(x) <= abs(y) and abs(y) > 4.5 - 2 * t           # hourglass
        yield lambda x, y, t=t: abs(x) <= (y + 5) / 2 and y > 4.5 - 3 * t          # pyramid
    for k in range(2, 5):
        for m in range(k):
            yield lambda x, y, k=k, m=m: int(y + 4.5) % k == m                      # stripes
            yield lambda x, y, k=k, m=m: int(abs(x)) % k == m                       # columns
            yield lambda x, y, k=k, m=m: (int(y + 4.5) + int(abs(x))) % k == m      # diagonals
    for dy in (-3, -2, 2, 3):
        for r in range(2, 5):
            yield lambda x, y, r=r, dy=dy: x * x + (y - dy) ** 2 <= r * r          # shifted disc
            yield lambda x, y, r=r, dy=dy: abs(x) + abs(y - dy) <= r + 1           # shifted diamond
    for s in (1.0, 1.3, 1.6):
        yield lambda x, y, s=s: ((x / 3.5 / s) ** 2 + (-y / 3.5 / s) ** 2 - 1) ** 3 \
            - (x / 3.5 / s) ** 2 * (-y / 3.5 / s) ** 3 <= 0                     # heart


def grid(test):
    return tuple(tuple(bool(test(c - 4.5, r - 4.5)) for c in range(10)) for r in range(10))


def main():
    seen, figures = set(), []
    for test in shapes():
        g = grid(test)
        n = sum(map(sum, g))
        if g not in seen and 8 <= n <= 100:
            seen.add(g)
            figures.append((n, len(figures), g))
    figures.sort()
    assert len(figures) >= 100, len(figures)
    # Keep 100, spread evenly over the sorted list.
    picked = [figures[i * (len(figures) - 1) // 99] for i in range(100)]
    data = bytearray()
    for n, _, g in picked:
        assert n % 2 == 0 and n > 0
        for row in g:
            mask = sum(1 << c for c in range(10) if row[c])
            data += mask.to_bytes(2, 'big')
    with open(OUT, 'wb') as f:
        f.write(bytes(data))
    print('wrote %d figures (%d..%d cells) to %s' % (len(picked), picked[0][0], picked[-1][0], os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
