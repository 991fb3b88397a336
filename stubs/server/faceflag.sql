-- The database file that the app downloads, as the stand-in server makes it (stubs/server/serve.py).
CREATE TABLE app_info (version REAL, package TEXT, is_first_run INTEGER, path TEXT, about TEXT, policy TEXT,
    name TEXT, key TEXT, tutorial_path TEXT, feature TEXT, last_update TEXT, contact_us TEXT);
CREATE TABLE poet (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE poetry_type (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE language (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE poetry (id INTEGER PRIMARY KEY, poet_id INTEGER, poetry_type_id INTEGER, language_id INTEGER,
    description TEXT);

INSERT INTO app_info VALUES (1.04, 'com.galverix.faceflag', 1, '', 'Flag frames and poetry for your photos',
    'No data leaves the device', 'Faceflag', '', '', 'frames', '2026-12-01', 'contact@example.com');
INSERT INTO poet VALUES (1, 'Walt Whitman'), (2, 'Emily Dickinson');
INSERT INTO poetry_type VALUES (1, 'Poem'), (2, 'Quote');
INSERT INTO language VALUES (1, 'English'), (2, 'Spanish');
INSERT INTO poetry VALUES
    (1, 1, 1, 1, 'I celebrate myself, and sing myself'),
    (2, 1, 1, 1, 'O Captain! my Captain! our fearful trip is done'),
    (3, 1, 1, 2, 'Me celebro y me canto a mí mismo'),
    (4, 1, 2, 1, 'Keep your face always toward the sunshine'),
    (5, 2, 1, 1, 'Hope is the thing with feathers'),
    (6, 2, 2, 1, 'Forever is composed of nows');
