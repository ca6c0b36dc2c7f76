// An example plugin: searches the catalogue of the site that its user variable "site" names.
const axios = require('axios');

module.exports = {
  platform: 'Example',
  version: '1.0.0',
  userVariables: [{ key: 'site', name: 'Site address' }],
  supportedSearchType: ['music'],
  async search(query, page, type) {
    const { site } = env.getUserVariables();
    console.log('searching', query, 'on', site);
    const res = await axios.get(site + '/search', { params: { q: query, page } });
    return {
      isEnd: true,
      data: res.data.map(song => ({ id: song.id, title: song.title, artist: song.artist, platform: 'Example' })),
    };
  },
};
