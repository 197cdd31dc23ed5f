-- The content database: one row per category in "category", and one table of terms per category,
-- named by its category_name.
CREATE TABLE category (category_name TEXT PRIMARY KEY, display_name TEXT NOT NULL, view_type TEXT NOT NULL);
INSERT INTO category VALUES ('places', 'places', 'map_view');
INSERT INTO category VALUES ('artists', 'famous artists', 'list_view');
INSERT INTO category VALUES ('local_food', 'local food', 'food_view');
INSERT INTO category VALUES ('heritage_routes', 'heritage routes', 'route_view');

CREATE TABLE places (term_id INTEGER PRIMARY KEY, term_name TEXT NOT NULL, sub_category TEXT, is_free INTEGER NOT NULL DEFAULT 0, term_image TEXT, description TEXT);
INSERT INTO places VALUES (1, 'Old Town Clock Tower', 'Monuments', 1, 'clock_tower.png', 'A 14th-century tower whose astronomical clock still strikes every hour.');
INSERT INTO places VALUES (2, 'Roman Amphitheatre', 'Monuments', 0, 'amphitheatre.png', 'Stone tiers for twenty thousand spectators, still used for summer concerts.');
INSERT INTO places VALUES (3, 'Royal Palace', 'Monuments', 1, 'royal_palace.png', 'Baroque state rooms and a hall of mirrors overlooking the river.');
INSERT INTO places VALUES (4, 'National Art Museum', 'Museums', 0, 'art_museum.png', 'Seven centuries of painting in a former grain exchange.');
INSERT INTO places VALUES (5, 'Maritime Museum', 'Museums', 0, 'maritime_museum.png', 'Ship models, charts and the figurehead of the last merchant galley.');

CREATE TABLE artists (term_id INTEGER PRIMARY KEY, term_name TEXT NOT NULL, sub_category TEXT, is_free INTEGER NOT NULL DEFAULT 0, term_image TEXT, description TEXT);
INSERT INTO artists VALUES (1, 'Fresco Masters', 'Painters', 1, 'fresco.png', 'The workshop that painted the cathedral vaults in wet plaster.');
INSERT INTO artists VALUES (2, 'Portrait School', 'Painters', 0, 'portrait.png', 'Court painters who recorded three generations of the ruling family.');
INSERT INTO artists VALUES (3, 'Marble Carvers', 'Sculptors', 1, 'marble.png', 'Stonemasons whose saints line the bridge over the old harbour.');
INSERT INTO artists VALUES (4, 'Bronze Casters', 'Sculptors', 0, 'bronze.png', 'The foundry behind the city gates and the equestrian statue.');

CREATE TABLE local_food (term_id INTEGER PRIMARY KEY, term_name TEXT NOT NULL, sub_category TEXT, is_free INTEGER NOT NULL DEFAULT 0, term_image TEXT, description TEXT);
INSERT INTO local_food VALUES (1, 'Roast Chestnuts', 'Street Food', 1, 'chestnuts.png', 'Sold hot in paper cones on the market square from October on.');
INSERT INTO local_food VALUES (2, 'Rice Fritters', 'Street Food', 0, 'fritters.png', 'Saffron rice rolled around cheese and fried until golden.');
INSERT INTO local_food VALUES (3, 'Royal Almond Cake', 'Desserts', 0, 'almond_cake.png', 'A flourless cake first baked for a coronation feast.');
INSERT INTO local_food VALUES (4, 'Honey Biscuits', 'Desserts', 1, 'honey_biscuits.png', 'Spiced biscuits pressed in carved wooden moulds.');

CREATE TABLE heritage_routes (term_id INTEGER PRIMARY KEY, term_name TEXT NOT NULL, sub_category TEXT, is_free INTEGER NOT NULL DEFAULT 0, term_image TEXT, description TEXT);
INSERT INTO heritage_routes VALUES (1, 'Old Town Walk', 'Walking', 1, 'old_town_walk.png', 'Two hours through the lanes between the clock tower and the palace.');
INSERT INTO heritage_routes VALUES (2, 'Riverside Walk', 'Walking', 0, 'riverside_walk.png', 'Along the embankment past the mills and the maritime museum.');
INSERT INTO heritage_routes VALUES (3, 'Castle Ride', 'Cycling', 1, 'castle_ride.png', 'A half-day ride up to the hill castle and back by the vineyards.');
INSERT INTO heritage_routes VALUES (4, 'Royal Gardens Ride', 'Cycling', 0, 'gardens_ride.png', 'A gentle loop through the palace gardens and the deer park.');
